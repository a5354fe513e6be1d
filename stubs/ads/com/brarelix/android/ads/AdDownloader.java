// Stand-in for the ad SDK's AdDownloader: reads the bytes at a URL. Not the real SDK.
package com.brarelix.android.ads;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class AdDownloader {

  static byte[] download(Context context, String url) throws IOException {
    try(InputStream in = new URL(url).openStream()) {
      return in.readAllBytes();
    }
  }
}
