// Stand-in for the ad SDK's AdDownloader: reads the bytes at a URL. Not the real SDK.
package com.brarelix.android.ads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class AdDownloader {

  static byte[] download(Context context, String url) throws IOException {
    try(InputStream in = new URL(url).openStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for(int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }
}
