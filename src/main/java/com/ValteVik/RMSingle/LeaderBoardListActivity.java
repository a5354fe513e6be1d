/*
 * Loads the leaderboards for the member and board type given in the intent, lists their names, and
 * opens TopRankListActivity for the board that is tapped. onCreate starts the request, and
 * onCommandCompleted either fills boardList and the ListView or shows the server's error message.
 * onItemClick indexes boardList by list position, which works because the adapter adds the names
 * in array order. onDestroy cancels any pending command.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class LeaderBoardListActivity extends Activity implements
		Command.OnCommandCompletedListener, AdapterView.OnItemClickListener {

	String memberUid;
	String type;

	JSONCommand jsonCommand;
	JSONArray boardList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leader_board_list);

		Intent i = getIntent();
		memberUid = i.getStringExtra("memberUid");
		type = i.getStringExtra("type");

		ListView listView = (ListView) findViewById(R.id.board_list);
		listView.setOnItemClickListener(this);

		sendRequest();
	}

	@Override
	protected void onDestroy() {
		cancelRequest();
		super.onDestroy();
	}

	public void onCommandCompleted(Command command) {
		if (jsonCommand.getErrorCode() == 0) {
			try {
				boardList = jsonCommand.getBody().getJSONArray("boardList");

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
				for (int i = 0; i < boardList.length(); i++) {
					adapter.add(boardList.getJSONObject(i).getString("name"));
				}

				ListView listView = (ListView) findViewById(R.id.board_list);
				listView.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			AlertUtil.showAlertOK(this, "", jsonCommand.getErrorMsg());
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent(this, TopRankListActivity.class);
			intent.putExtra("memberUid", memberUid);
			// The board goes into the intent as JSON text, because a JSONObject is neither
			// Parcelable nor Serializable.
			intent.putExtra("itemData", boardList.getJSONObject(position).toString());
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void sendRequest() {
		// cancelRequest nulls the field, so onCommandCompleted always reads the command sent last.
		cancelRequest();
		jsonCommand = new JSONCommand(this,
				"http://a-server.leaderboard.example/api/GetBoardList", memberUid);
		jsonCommand.addPostBodyVariable("type", type);
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
	}

	void cancelRequest() {
		if (jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}
}
