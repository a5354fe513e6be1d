/*
 * Shows the rank list of one leaderboard in pages, with toggles that pick a date range and a
 * footer row that loads the next page. reload resets the paging and tie state and calls
 * sendRequest, which posts the board code, the range and the paging cursor. onCommandCompleted
 * parses the reply, updates the player's own rank line, assigns ranks to the new rows and appends
 * them to the adapter. The fields prevUid, lastRank, lastScore, adapter and jsonCommand carry
 * state from one page to the next, and reload clears them.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.TextViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopRankListActivity extends Activity implements
		Command.OnCommandCompletedListener, View.OnClickListener {

	/**
	 * Holds the tag of the selected toggle, "D", "W" or "T", and is sent as "type"; it starts at
	 * "T".
	 */
	String dateRange = "T";

	ArrayAdapter<JSONObject> adapter;
	String boardCode;
	String boardName;
	String memberUid;

	/**
	 * Paging cursor taken from the last reply and sent back to get the next page; null means the
	 * first page.
	 */
	String prevUid;
	JSONCommand jsonCommand;
	View footerView;

	/**
	 * Carried across pages so that a tie spanning a page boundary keeps a single rank.
	 */
	int lastRank = 1;
	String lastScore = "";
	boolean hasMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_rank_list);

		// itemData is a JSON string with boardCode and name; if it fails to parse, both stay null.
		if(memberUid==null){
			Intent i = getIntent();
		
			memberUid = i.getStringExtra("memberUid");
			try {
				JSONObject itemData = new JSONObject(i.getStringExtra("itemData"));
				boardCode = itemData.getString("boardCode");
				boardName = itemData.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			memberUid = i.getStringExtra("memberUid");
		}

		ListView listView = (ListView) findViewById(R.id.rank_list);

		// The footer acts as a "more" button and stays disabled until a reply reports hasMore as
		// "Y".
		footerView = getLayoutInflater().inflate(R.layout.rank_list_more, null);
		footerView.setClickable(true);
		footerView.setEnabled(false);
		footerView.setOnClickListener(this);
		listView.addFooterView(footerView);

		// This fires the first request; the rows arrive later through onCommandCompleted.
		reload();

		TextViewUtil.setText(this, R.id.leader_board_title, boardName);
		TextViewUtil.setText(this, R.id.board_list_my_rank, "-");
		TextViewUtil.setText(this, R.id.board_list_my_score, "-");

		findViewById(R.id.btn_leader_board_back).setOnClickListener(this);


		final RelativeLayout bgView = (RelativeLayout) findViewById(R.id.bg_leader_board);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The background is 1.5 times as tall as the screen is wide, for example 480 px wide gives
		// 720 px and 1080 px gives 1620 px.
		int height = ((metrics.widthPixels * 720) / 480);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				bgView.getLayoutParams());
		params.height = height;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		bgView.setLayoutParams(params);

	}

	void updateMyInfo(String myRank, String totalMemberCount, String myScore) {
		// The format string holds [my_rank] and [total_member_count] placeholders, and each is
		// replaced literally.
		String rankText = getString(R.string.leader_board_format_my_rank);
		rankText = rankText.replace("[my_rank]", myRank);
		rankText = rankText.replace("[total_member_count]", totalMemberCount);
		TextViewUtil.setText(this, R.id.board_list_my_rank, rankText);
		TextViewUtil.setText(this, R.id.board_list_my_score, myScore);
	}

	@Override
	protected void onDestroy() {
		// Cancels and drops the current command when the activity is destroyed.
		cancelRequest();
		super.onDestroy();
	}

	// ------------------------------------------------------------
	// Network connection callback methods
	// ------------------------------------------------------------

	public void onCommandCompleted(Command command) {

		// The spinner is hidden on success and on error alike.
		findViewById(R.id.leader_board_progress).setVisibility(View.INVISIBLE);

		if (jsonCommand.getErrorCode() == 0) {

			ListView listView = (ListView) findViewById(R.id.rank_list);
			JSONObject json = jsonCommand.getBody();

			try {
				// getString throws if a key is missing, which skips the rest of this block, the
				// rows included.
				prevUid = json.getString("prevUid");
				hasMore = json.getString("hasMore").equals("Y");

				String myRank = "-";
				String totalMemberCount = "-";
				String myScore = "-";

				// The own-rank line only changes when the reply has myRank; otherwise it keeps the
				// "-" set in onCreate or the earlier values.
				if (json.has("myRank")) {
					myRank = json.getString("myRank");
					if (json.has("totalCnt")) {
						totalMemberCount = json.getString("totalCnt");
					}
					if (totalMemberCount == null) {
						totalMemberCount = "-";
					}
					if (json.has("myScore")) {
						myScore = (json.getString("myScore"));
					}
					if (myScore == null) {
						myScore = "-";
					}
					updateMyInfo(myRank, totalMemberCount, myScore);
				}

				footerView.setEnabled(hasMore);

				JSONArray rankList = json.getJSONArray("rankList");

				// The adapter is null after reload, so the first page builds a new adapter and
				// attaches it, replacing the old rows; later pages append to it.
				if (adapter == null) {
					adapter = new ArrayAdapter<JSONObject>(this, 0) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							if (convertView == null) {
								convertView = getLayoutInflater().inflate(
										R.layout.top_rank_list_item, null);
							}
							// Views are recycled, so each branch sets both the background and the
							// margin visibility: row 0 gets the top style, and later rows
							// alternate between even and odd backgrounds.
							if (position == 0) {
								convertView
										.setBackgroundResource(R.drawable.bg_rank_list_top);
								convertView.findViewById(
										R.id.rank_list_top_margin)
										.setVisibility(View.VISIBLE);
							} else {
								convertView.findViewById(
										R.id.rank_list_top_margin)
										.setVisibility(View.GONE);
								if (position % 2 == 0) {
									convertView
											.setBackgroundResource(R.drawable.bg_rank_list_body_even);
								} else {
									convertView
											.setBackgroundResource(R.drawable.bg_rank_list_body_odd);
								}
							}
							JSONObject data = getItem(position);
							try {

								// "rank" is not taken from the server; onCommandCompleted adds it
								// before each row reaches the adapter.
								TextViewUtil.setText(convertView,
										R.id.rank_list_item_rank,
										data.getString("rank"));
								TextViewUtil.setText(convertView,
										R.id.rank_list_item_nickname,
										data.getString("id"));
								TextViewUtil.setText(convertView,
										R.id.rank_list_item_score,
										data.getString("score"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return convertView;
						}
					};
					listView.setAdapter(adapter);
				}

				int addCount = rankList.length();

				// Equal scores share a rank and the next new score skips ahead. For scores 100,
				// 100, 90: the first 100 differs from "" and gets 0+1=1, the second keeps 1, and
				// 90 gets 2+1=3.
				for (int i = 0; i < addCount; i++) {
					JSONObject data = rankList.getJSONObject(i);
					String score = data.getString("score");
					if (!lastScore.equals(score)) {
						lastRank = adapter.getCount() + 1;
					}
					lastScore = score;
					data.put("rank", lastRank + "");
					adapter.add(data);
				}

				adapter.notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			AlertUtil.showAlertOK(this, "", jsonCommand.getErrorMsg());
		}
	}

	// ------------------------------------------------------------
	// Button event handlers
	// ------------------------------------------------------------

	public void onClick(View v) {
		// The footer loads the next page, a view tagged with a String switches the range and
		// reloads from page one, and the back button closes the screen.
		if (v == footerView) {
			sendRequest();
		} else if (v.getTag() != null
				&& v.getTag().getClass().equals(String.class)) {
			dateRange = (String) v.getTag();
			reload();
		} else {
			switch (v.getId()) {
			case R.id.btn_leader_board_back:
				finish();
				break;
			default:
				break;
			}
		}
	}

	// ------------------------------------------------------------
	// API methods
	// ------------------------------------------------------------

	void sendRequest() {
		// Only the newest command is kept, and onCommandCompleted reads jsonCommand rather than
		// its argument.
		cancelRequest();
		jsonCommand = new JSONCommand(this,
				"http://a-server.puzzle-game.example/api/GetRankList", memberUid);

		jsonCommand.addPostBodyVariable("boardCode",boardCode);
		jsonCommand.addPostBodyVariable("type", dateRange);
		// On the first page the cursor is left out.
		if (prevUid != null) {
			jsonCommand.addPostBodyVariable("prevUid", prevUid);
		}
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
		findViewById(R.id.leader_board_progress).setVisibility(View.VISIBLE);
	}

	void cancelRequest() {
		if (jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}

	/**
	 * Resets the cursor, adapter and tie state, then requests page one.
	 */
	void reload() {
		prevUid = null;
		adapter = null;
		lastRank = 1;
		lastScore = "";

		ViewGroup panel = (ViewGroup) findViewById(R.id.board_list_bottom_panel);

		ToggleButton toggleButton = (ToggleButton) panel.findViewWithTag("D");
		// A ToggleButton flips itself when clicked, so each toggle is set here to match dateRange.
		// Clicking the toggle that is already on leaves it checked.
		toggleButton.setChecked(dateRange.equals("D"));
		toggleButton.setOnClickListener(this);

		toggleButton = (ToggleButton) panel.findViewWithTag("W");
		toggleButton.setChecked(dateRange.equals("W"));
		toggleButton.setOnClickListener(this);

		toggleButton = (ToggleButton) panel.findViewWithTag("T");
		toggleButton.setChecked(dateRange.equals("T"));
		toggleButton.setOnClickListener(this);

		panel.findViewWithTag("D").setOnClickListener(this);
		panel.findViewWithTag("W").setOnClickListener(this);
		panel.findViewWithTag("T").setOnClickListener(this);
		sendRequest();
	}
}
