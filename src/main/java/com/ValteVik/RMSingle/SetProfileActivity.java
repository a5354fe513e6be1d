/*
 * Edits the player's nickname. The field starts with the stored nickname, and Save sends the
 * trimmed text together with the stored memberUid. Only when the error code is 0 is the nickname
 * saved locally and the screen closed; on any other code the server's message is shown and the
 * screen stays open.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.PrefUtil;

public class SetProfileActivity extends Activity implements
		Command.OnCommandCompletedListener, View.OnClickListener {

	EditText nicknameEdit;
	String nickname;
	JSONCommand jsonCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_profile);

		nicknameEdit = (EditText) findViewById(R.id.profile_nickname);
		nicknameEdit.setText(PrefUtil.getStrValue(this, "nickname", ""));

		findViewById(R.id.btn_profile_save).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		cancelRequest();
		super.onDestroy();
	}

	public void onClick(View v) {
		// nickname is overwritten here, so an older request is cancelled first and only the newest
		// reply decides what gets stored.
		cancelRequest();
		nickname = nicknameEdit.getText().toString().trim();

		jsonCommand = new JSONCommand(this, "http://a-server.leaderboard.example/api/SetProfile",
				PrefUtil.getStrValue(this, "memberUid", null));
		jsonCommand.addPostBodyVariable("nickname", nickname);
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
	}

	public void onCommandCompleted(Command command) {
		if (jsonCommand.getErrorCode() == 0) {
			PrefUtil.setStrValue(this, "nickname", nickname);
			finish();
		} else {
			AlertUtil.showAlertOK(this, "", jsonCommand.getErrorMsg());
		}
	}

	void cancelRequest() {
		if (jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}
}
