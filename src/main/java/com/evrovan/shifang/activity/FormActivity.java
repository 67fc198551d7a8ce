/*
 * Screen where the user builds a list of herb names with optional weights and submits it to a
 * remote match service. Typing a name fetches suggestions. Each added herb shows as a chip in rows
 * that wrap at the container width. herbdata is the single source for the chips: every add or
 * remove clears the rows and redraws them from it, which resets currentLayout and currentWidth. A
 * submit sends the list as a form-encoded POST. A good reply opens a web page for the match and
 * may store multi-herb results in the local database. Otherwise the error screen opens.
 */
package com.evrovan.shifang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.shifang.R;
import com.evrovan.shifang.adapter.HerbSuggAdapter;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.db.DataBaseHelper;
import com.evrovan.shifang.network.AsyncNetWorkTask;
import com.evrovan.shifang.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serves as the callback both for its own network tasks and for the database write made after a
 * match. onSuccess tells suggestion replies (request code 0) from match replies (request code 1).
 */
public class FormActivity extends ActionBarActivity implements AsyncNetWorkTask.Callback, DataBaseHelper.Callback{
	
	/**
	 * Connect timeout passed to the match POST only; suggestion requests keep the task's defaults.
	 */
	private static final int CONNECTTIMEOUT = 5000;
	
	private static final int READTIMEOUT = 10000;
	
	private Button mSubmit;
	
	/**
	 * Row backgrounds whose selected state follows focus of the name editor (mInput1) and the
	 * weight editor (mInput2).
	 */
	private RelativeLayout mInput1;
	private RelativeLayout mInput2;
	
	private EditText mEditText;
	private EditText mEditWeight;
	
	private ImageButton mAddbtn;
	
	private ImageButton mBackbtn;
	
	private LinearLayout mBack;
	
	private LinearLayout mClear;
	
	private ImageButton mClearbtn;
	
	private ListView mListView;
	
	/**
	 * Suggestion keywords backing arrayAdapter. Rebuilt together with the adapter in each
	 * onResume, cleared in onPause and refilled by each suggestion reply.
	 */
	private ArrayList<String> herbsuggs;
	
	private HerbSuggAdapter arrayAdapter;
	
	/**
	 * The URL-encoded typed text is appended after querystr=, followed by the uid parameter.
	 */
	private static String SUGG = ShiFangApplication.HOST + "/tcm_sugg?reqtype=shifang_suggestion&num=10&querystr=";
	
	/**
	 * Herbs in chip order. Manual adds insert at index 0, so the newest comes first. Herbs loaded
	 * from an intent keep the array's order.
	 */
	private ArrayList<Herb> herbdata;
	
	private LinearLayout mPrescribeLayout;
	
	/**
	 * Row currently being filled with chips, and the pixels already used in it; null and 0 mean a
	 * new row starts with the next chip.
	 */
	private LinearLayout currentLayout;
	
	private int currentWidth;
	
	private InputMethodManager inputMethodManager;
	
	/**
	 * Container width used as the row limit. It is 0 until the first addView reads the measured
	 * width, and it is never re-read after that.
	 */
	private int mHerbwidth;
	
	/**
	 * Latest suggestion request; it is marked stopped before a newer one starts and when the
	 * screen pauses.
	 */
	private AsyncNetWorkTask task;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);
		((ShiFangApplication)getApplication()).addActivities(this);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ShiFangApplication)getApplication()).removeActivities(this);
	}
	
	/**
	 * Layout params of the progress bar; ProgressAnim changes their width and then requests a
	 * layout.
	 */
	private RelativeLayout.LayoutParams params;
	
	private View mProgress;
	
	private RelativeLayout mProgressContainer;
	
	private WebView mWebView;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Grows the progress bar step by step while a match request is running.
	 */
	private static class ProgressAnim extends Handler {
		private int initLength;	//	初始长度
		private int currentLength;	//	当前长度
		private int frequecy;	//	频率
		private int frequecynum;	//	频率次数
		private int totalLenth;	//	总共长度
		private int currentfrequency;	//	当前频率次数
		private int stepWidth;	//	步进长度
		private FormActivity formActivity;
		
		/**
		 * With frequecy 500 and duration 15000 there are 30 steps. Example: initLength 450 and
		 * totalLenth 972 give stepWidth (972-450)/30 = 17 by integer division. duration must be at
		 * least frequecy, or frequecynum is 0 and the division fails.
		 */
		public ProgressAnim(FormActivity formActivity,int initLength,int totalLenth,int frequecy,int duration) {
			this.formActivity = formActivity;
			this.initLength = initLength;
			this.currentLength = initLength;
			this.frequecy = frequecy;
			this.frequecynum = duration/frequecy;
			this.totalLenth = totalLenth;
			this.currentfrequency = 0;
			this.stepWidth = (totalLenth - initLength)/frequecynum;
		}
		
		/**
		 * requestLayout is needed because changing params.width alone does not redraw the bar.
		 */
		private void reset() {
			this.currentfrequency = 0;
			this.currentLength = this.initLength;
			this.formActivity.params.width = this.initLength;
			this.formActivity.mProgress.requestLayout();
		}
		
		public void stopAndreset() {
			stop();
			reset();
		}
		
		/**
		 * Hides the loading page and the bar and drops pending step messages. The width is left as
		 * is; reset restores it.
		 */
		public void stop() {
			this.formActivity.mWebView.setVisibility(View.GONE);
			this.formActivity.mProgressContainer.setVisibility(View.INVISIBLE);
			this.removeMessages(0);
		}
		
		/**
		 * The first step arrives 200 ms later, so a reply that comes sooner can cancel the bar
		 * before it shows.
		 */
		public void start() {
			this.sendEmptyMessageDelayed(0, 200);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (currentfrequency < frequecynum) {	//	频率没到，就进步进
					currentLength += stepWidth;
					// Visibility is set again on every step because stop hides both views.
					if (currentLength < totalLenth) {
						this.formActivity.mWebView.setVisibility(View.VISIBLE);
						this.formActivity.mProgressContainer.setVisibility(View.VISIBLE);
						this.formActivity.params.width = currentLength;
						this.formActivity.mProgress.requestLayout();
						currentfrequency ++ ;
						this.sendEmptyMessageDelayed(0, frequecy);
					} else {
						stop();
					}
				} else {
					stop();
				}
			} else if (msg.what == 1) {//结束时停止并复位
				stopAndreset();
			}
		}
	}
	
	/**
	 * Listeners here refer to mEditText and mEditWeight before they are assigned. This works
	 * because the listeners only run after init returns.
	 */
	private void init() {
		FormKeyListener listener = new FormKeyListener(this);
		herbdata = new ArrayList<Herb>();
		
		// Animated loading page shown only while the progress bar runs.
		mWebView = (WebView)findViewById(R.id.loading_container);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.loadUrl("file:///android_asset/html/loading.html");
		
		mProgressContainer = (RelativeLayout)findViewById(R.id.progress_container);
		
		mProgress = findViewById(R.id.progress_bar);
		
		this.params = ((RelativeLayout.LayoutParams)this.mProgress.getLayoutParams());
		
		mBackbtn = (ImageButton)this.findViewById(R.id.backbtn);
		// The back image and the back area behave the same: they log an analytics event and close
		// with the reverse slide set in finish.
		mBackbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String,String> attrs = new HashMap<String,String>();
				attrs.put("activity", "FormActivity");
				MobclickAgent.onEvent(FormActivity.this, "back",attrs);
				FormActivity.this.finish();
			}
        });
		
		mBack = (LinearLayout)this.findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String,String> attrs = new HashMap<String,String>();
				attrs.put("activity", "FormActivity");
				MobclickAgent.onEvent(FormActivity.this, "back",attrs);
				FormActivity.this.finish();
			}
        });
		
		mClearbtn = (ImageButton)this.findViewById(R.id.clearbtn);
		mClearbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FormActivity.this, "form_clear");
				mEditText.setText("");
			}
		});
		
		mClear= (LinearLayout)this.findViewById(R.id.clear);
		mClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FormActivity.this, "form_clear");
				mEditText.setText("");
			}
		});
		
		mSubmit = (Button)this.findViewById(R.id.submit);
		
		// Tag 0 means a submit is allowed, 1 means one was already sent. Only onResume sets it
		// back to 0, so later taps do nothing until the screen resumes, for example after
		// returning from the result or error screen.
		mSubmit.setTag(0);
		
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FormActivity.this, "form_submit");
				int lasttap = (Integer)mSubmit.getTag();
				if (lasttap != 1) {	//	防止点击一次， 再点一次就请求两次
					mSubmit.setTag(1);
					// Focus moves to the name editor so its window token can be used to close the
					// soft keyboard.
					mEditText.requestFocus();
					inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					if (herbdata.size() > 0) {
						String postdata = "";
						int num = 0;
						// The loop walks backwards, so the oldest herb is numbered 1. Example:
						// herbdata [C, B, A], with A added first, gives
						// h1=A&w1=..&h2=B&w2=..&h3=C&w3=..& with a trailing &.
						for (int i = herbdata.size()-1 ;i >= 0 ;i --) {
							Herb herb = herbdata.get(i);
							String herbName = herb.getHerbName();
							String herbWeight = herb.getHerbWeight();
							try {
								// A weight that is not an integer, including an empty one, is sent
								// as 0.
								Integer.parseInt(herbWeight);
							} catch (Exception e) {//	不是整型参数就改为0
								herbWeight = "0";
							}
							try {
								herbName = URLEncoder.encode(herbName, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								herbName = "";
							}
							num ++;
							postdata += "h"+num+"="+herbName+"&w"+num+"="+herbWeight + "&";
						}
						try {
							 // Request code 1 routes the reply to the match branch of onSuccess
							 // and onFailure.
							 AsyncNetWorkTask task = new AsyncNetWorkTask(FormActivity.this, ShiFangApplication.getTcmUrl("match",""), AsyncNetWorkTask.POST, 1);
							 task.setPostData(postdata.getBytes("utf-8"));						 
							 task.setDoOutPut(true);
					         task.setConnectTimeOut(CONNECTTIMEOUT);
					         task.setReadTimeOut(READTIMEOUT);
					         // The bar is reset before it starts, so a second submit begins again
					         // from the initial width. progressAnim exists only after the progress
					         // container's first layout.
					         progressAnim.stopAndreset();
					         progressAnim.start();
					         task.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
        });
		mInput1 = (RelativeLayout)this.findViewById(R.id.input1);
		mInput2 = (RelativeLayout)this.findViewById(R.id.input2);
		
		mAddbtn = (ImageButton)this.findViewById(R.id.add);
		mAddbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FormActivity.this, "form_add");
				addView();
			}
		});
		
		mListView = (ListView)this.findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	        	MobclickAgent.onEvent(FormActivity.this, "form_listview");
	            mListView.setVisibility(View.GONE);
	            // Tag "1" tells the text watcher that the next change comes from code, so no
	            // suggestion request is made for the picked keyword.
	            mEditText.setTag("1");
	            mEditText.setText(herbsuggs.get(position));
	            mEditWeight.requestFocus();
	        }
	    	
		});
		
		mEditWeight = (EditText)this.findViewById(R.id.editweight); 
		mEditWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mInput2.setSelected(hasFocus);
			}
		});
		// Both editors share one key listener, so Enter in either field adds the current entry.
		mEditWeight.setOnKeyListener(listener);
		
		mEditText = (EditText)this.findViewById(R.id.editbox);
		
		mEditText.setTag("0");
		
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mInput1.setSelected(hasFocus);
			}
		});
		mEditText.setOnKeyListener(listener);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					String query = s.toString();
					query = query.trim();
					if ("".equals(query)) {
						mAddbtn.setSelected(false);
					} else {
						mAddbtn.setSelected(true);
					}
					// A tag other than "0" is consumed here and set back to "0", so only the one
					// change that follows a suggestion pick is skipped.
					if (!"0".equals(mEditText.getTag())) {//	程序行为
						mEditText.setTag("0");
					} else {						
						// Any earlier request is marked stopped so that its reply, now out of
						// date, is not meant to replace the list for the new text.
						if (task != null) {
							task.setStopped(true);
						}
						try {
							task = new AsyncNetWorkTask(FormActivity.this, SUGG+URLEncoder.encode(query,"utf-8")+"&uid="+ShiFangApplication.UID);
							task.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		
		mPrescribeLayout = (LinearLayout)this.findViewById(R.id.container);
		ViewTreeObserver vto = mPrescribeLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout listeners fire on every layout, and this flag limits the loading to the
				// first one. Waiting for layout is needed because addView reads the container's
				// measured width, which is 0 before that.
				if (!globalListen) {
					globalListen = true;
					Intent intent = getIntent();
					Bundle bundle = intent.getExtras();
					// Only from == 1 carries a prescription to preload; any other value opens an
					// empty form.
					int from =  bundle.getInt("from");
					if (from == 1) {
						// prescriptionData must be a JSON array of objects with string fields herb
						// and weight, e.g. [{"herb":"X","weight":"12"}]. A missing field throws
						// here.
						String prescriptionData = bundle.getString("prescriptionData");
						JsonParser parser = new JsonParser();
						JsonElement jsonElement = parser.parse(prescriptionData);
						JsonArray contents = jsonElement.getAsJsonArray();

						Iterator<JsonElement> iterator = contents.iterator();
						herbdata.clear();
						while (iterator.hasNext()) {
							jsonElement = iterator.next();
							
							JsonObject contentObj = jsonElement.getAsJsonObject();
							
							String herb = contentObj.get("herb").getAsString();
							
							String weight = contentObj.get("weight").getAsString();
							
							herbdata.add(new Herb(herb,weight));
							
							addView(herb,weight);
						}
						// Submit shows only if something was loaded; its visibility is left alone
						// when the array is empty.
						if (herbdata.size() > 0) {
							mSubmit.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		// Starting bar width of 150 dp in pixels; the full length stays -1 until the container is
		// measured.
		initLength = DeviceUtil.dip2px(150);
		currentLength = initLength;
		vto = mProgressContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The animation is created on the first layout that sees totalLength still -1. It
				// grows to 90% of the container width in 500 ms steps over 15000 ms, which makes
				// 30 steps.
				if (totalLength == -1) {
					totalLength = mProgressContainer.getWidth();
					progressAnim = new ProgressAnim(FormActivity.this,initLength,(int)(totalLength*0.9),500,15000);
				}
			}
		});
		
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		int from =  bundle.getInt("from");
		if (from == 1) {
			mPrescribeLayout.removeAllViews();
			herbdata.clear();
			currentLayout = null;
			currentWidth = 0;
			String prescriptionData = bundle.getString("prescriptionData");
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(prescriptionData);
			JsonArray contents = jsonElement.getAsJsonArray();
			Iterator<JsonElement> iterator = contents.iterator();
			
			while (iterator.hasNext()) {
				jsonElement = iterator.next();
				
				JsonObject contentObj = jsonElement.getAsJsonObject();
				
				String herb = contentObj.get("herb").getAsString();
				
				String weight = contentObj.get("weight").getAsString();
				
				herbdata.add(new Herb(herb,weight));
				
				addView(herb,weight);
			}
			if (herbdata.size() > 0) {
				mSubmit.setVisibility(View.VISIBLE);
			} else {
				mSubmit.setVisibility(View.GONE);
			}
		}
	}

	private boolean globalListen = false;
	
	/**
	 * An empty name adds nothing but still returns focus to the name editor. Duplicate names are
	 * allowed. Clearing the name editor also fires the text watcher with an empty query.
	 */
	private void addView() {
		String herb = mEditText.getText().toString();
		String weight = mEditWeight.getText().toString();
		if (herb != null && !"".equals(herb)) {
			if (weight == null) {
				weight = "";
			}
			// Inserting at index 0 puts the newest herb first. All chips are then rebuilt so the
			// row wrapping is computed again.
			herbdata.add(0,new Herb(herb,weight));
			mSubmit.setVisibility(View.VISIBLE);
			mEditText.setText("");
			mEditWeight.setText("");
			mPrescribeLayout.removeAllViews();
			currentLayout = null;
			currentWidth = 0;
			for (Herb eachHerb : herbdata) {
				addView(eachHerb.getHerbName(), eachHerb.getHerbWeight());//全局更新视图
			}
		}
		mEditText.requestFocus();
	}
	
	/**
	 * Name and weight exactly as entered or received. The weight is checked only when a chip is
	 * labelled or a request is built.
	 */
	private static class Herb {
		private String herbName;
		private String herbWeight;
		
		public Herb(String herbName,String herbWeight) {
			this.herbName = herbName;
			this.herbWeight = herbWeight;
		}

		public String getHerbName() {
			return herbName;
		}

		public String getHerbWeight() {
			return herbWeight;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The list and adapter are created anew on each resume. onPause relies on them existing,
		// which holds because onResume always runs before onPause.
		herbsuggs = new ArrayList<String>();
		mSubmit.setTag(0);
		arrayAdapter = new HerbSuggAdapter(this, herbsuggs);
		mListView.setAdapter(arrayAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Marks the pending suggestion request stopped and empties the list so no stale
		// suggestions show when the screen returns.
		if (task != null) {
			task.setStopped(true);
		}
		herbsuggs.clear();
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_form, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	/**
	 * -1 marks a value not yet set; totalLength stays -1 until the progress container's first
	 * layout.
	 */
	private int initLength = -1;
	
	private int currentLength = -1;
	
	private int totalLength = -1;
	
	private static class FormKeyListener implements View.OnKeyListener {

		private FormActivity activity;
		
		public FormKeyListener(FormActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
				activity.addView();
				flag = true;
			}
			return flag;
		}
	}
	
	/**
	 * Starts a new chip row 10 dp below the previous one and makes it current; callers reset
	 * currentWidth themselves.
	 */
	private void addNewLayout() {
		currentLayout = (LinearLayout)LayoutInflater.from(FormActivity.this).inflate(R.layout.prescriberow,null);
		currentLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, DeviceUtil.dip2px(10), 0, 0);
		currentLayout.setLayoutParams(params);
		mPrescribeLayout.addView(currentLayout);
	}
	
	private ProgressAnim progressAnim;
	
	/**
	 * The label gets " <weight>g" only when the weight parses as an integer and is not "", "0" or
	 * "-1". Example: ("X","12") shows "X 12g", while ("X","abc") and ("X","0") show just "X".
	 */
	private void addView(final String herb,String weight) {
		String herbstr = herb;
		
		if (!"".equals(weight) && !"0".equals(weight) && !"-1".equals(weight)) {
			try {
				Integer.parseInt(weight);
				herbstr += (" "+weight+"g");
			} catch (Exception e) {
			}
		}
		if (mHerbwidth == 0) {
			mHerbwidth = mPrescribeLayout.getMeasuredWidth();
		}
		if (currentLayout == null) {
			addNewLayout();
		}
		LinearLayout herbLayout = (LinearLayout)LayoutInflater.from(FormActivity.this).inflate(R.layout.prescribeitem, mPrescribeLayout,false);
		
		TextView textView = (TextView)herbLayout.findViewById(R.id.prescribe_text);
		textView.setText(herbstr);
			
		ImageButton btn = (ImageButton)herbLayout.findViewById(R.id.prescribe_close);
		// The tag keeps the bare name without the weight suffix, so removal matches by name. With
		// duplicate names, the first one in herbdata is removed, which may not be the chip that
		// was tapped.
		btn.setTag(herb);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FormActivity.this, "form_herb_element");
				String herbName = (String)v.getTag();
				for (Herb herb : herbdata) {
					if (herbName.equals(herb.getHerbName())) {
						// The break is needed because removing during a for-each and then
						// continuing would throw ConcurrentModificationException.
						herbdata.remove(herb);
						break;
					}
				}
				if (herbdata.size() > 0) {
					
				} else {
					mSubmit.setVisibility(View.GONE);
				}
				mPrescribeLayout.removeAllViews();
				currentLayout = null;
				currentWidth = 0;
				// Chips are redrawn from the remaining herbs; when none remain, submit is hidden
				// as well.
				for (Herb herb : herbdata) {
					addView(herb.getHerbName(), herb.getHerbWeight());
				}
			}
			
		});
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DeviceUtil.dip2px(32));
		params.setMargins(DeviceUtil.dip2px(10), 0, 0, 0);
		herbLayout.setLayoutParams(params);
		
		herbLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, DeviceUtil.dip2px(32));
		
		int measuredwidth = herbLayout.getMeasuredWidth();
		
		// Each chip takes a 10 dp left margin plus its measured width. Example: with a 1000 px
		// limit, 900 px used, a 30 px margin and a 100 px chip, the sum 1030 is at or above 1000,
		// so a new row starts and ends up using 130 px.
		if (currentWidth + DeviceUtil.dip2px(10) +  measuredwidth >= mHerbwidth) {
			addNewLayout();
			currentWidth = 0;
		}
		
		currentLayout.addView(herbLayout);
		
		currentWidth += (DeviceUtil.dip2px(10) +  measuredwidth);
	}
	
	/**
	 * Opens the error screen and clears the loading state. The submit tag stays 1 until onResume.
	 */
	private void errorProcess() {
		MobclickAgent.onEvent(FormActivity.this, "form_miss");
		
		Intent intent = new Intent(FormActivity.this,ErrorActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		mWebView.setVisibility(View.GONE);
		mProgressContainer.setVisibility(View.INVISIBLE);
    	progressAnim.stopAndreset();
	}
	
	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// A suggestion reply looks like {"code":"ok","content":[{"keyword":...}]}. The list was
		// cleared first, so any reply that is not ok or cannot be read leaves it empty after the
		// adapter refresh.
		if (requestcode == 0) {
			herbsuggs.clear();
			
	        String jsonStr = null;
			try {
				jsonStr = new String(data,"utf-8");
				if (jsonStr != null && !"".equals(jsonStr)) {
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(jsonStr);
					JsonObject jsonObject =  jsonElement.getAsJsonObject();
					String code = jsonObject.get("code").getAsString();
					if ("ok".equals(code)) {
						JsonArray contents = jsonObject.get("content").getAsJsonArray();
						Iterator<JsonElement> iterator = contents.iterator();
						while (iterator.hasNext()) {
							jsonElement = iterator.next();
							
							JsonObject contentObj = jsonElement.getAsJsonObject();
							
							String keyword = contentObj.get("keyword").getAsString();
							herbsuggs.add(keyword);
						}
					}
				}
				// The list view is shown only when there is at least one keyword to pick.
				if (herbsuggs.size() > 0) {
					arrayAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.VISIBLE);
				} else {
					arrayAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				arrayAdapter.notifyDataSetChanged();
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				arrayAdapter.notifyDataSetChanged();
			} catch (Throwable e) {
				arrayAdapter.notifyDataSetChanged();
			}
		} else if (requestcode == 1) {
			try {
				String jsonStr = null;
				try {
					jsonStr = new String(data,"utf-8");
				} catch (UnsupportedEncodingException e) {
					errorProcess();
					return;
				}
				// An empty match reply, one whose code is not "ok" and one that can't be read show
				// the error screen.
				if (jsonStr != null && !"".equals(jsonStr)) {
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(jsonStr);
					JsonObject jsonObject =  jsonElement.getAsJsonObject();
					String code = jsonObject.get("code").getAsString();
					if ("ok".equals(code)) {
						String match_id;
						JsonElement match_idEle = jsonObject.get("match_id");
						// A match without match_id cannot open its result page, so it is treated
						// as an error.
						if (match_idEle != null) {
							match_id = match_idEle.getAsString();
						}else {
							errorProcess();
							return;
						}
						JsonArray herbArray = jsonObject.get("content").getAsJsonObject().get("herb").getAsJsonArray();
						if (herbArray.size() > 1) {	//只缓存多味药
							//content:茯苓(12g),木通(123g),木通(234g)
							String herbstr = "";
							int size = herbArray.size();
							int index = 0;
							for (JsonElement element : herbArray) {
								String name = element.getAsJsonObject().get("name").getAsString();
								String weight = element.getAsJsonObject().get("weight").getAsString();
								// Weights "0" and "-1" are stored as the bare name. Example: A
								// with 12 and B with 0 give "A(12g),B".
								if (!"0".equals(weight) && !"-1".equals(weight)) {
									name = name +"(" + weight +"g)";
								}
								herbstr += name;
								index ++;
								if (index != size) {
									herbstr += ",";
								}
							}
							String content = herbstr;
							String image = "";
							int type = 1;
							long timestamp = System.currentTimeMillis();
							// Single quotes are doubled so match_id and content fit inside SQL
							// string literals. Type 1 marks an entry built from this form, and the
							// timestamp is in milliseconds.
							String sql = "insert into storage (type,match_id,content,image,timestamp) values (" + type + ",'" + match_id.replace("'", "''") + "','" + content.replace("'", "''") + "'," + "'" + image + "'," + timestamp + ")"; 
							DataBaseHelper.getInstance().query(DataBaseHelper.WRITE, this, new String[]{sql});
						}
						Intent intent = new Intent(FormActivity.this,WebViewActivity.class);
						intent.putExtra("matchId", match_id);
						intent.putExtra("key_open_url", ShiFangApplication.getHtmlUrl("/shifang/prescription.php", "&id="+match_id));
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
						// The bar is stopped and reset 300 ms later through message 1, after the
						// result screen has been started.
						progressAnim.sendEmptyMessageDelayed(1,300);
					} else {
						errorProcess();
					}
				} else {
					errorProcess();	//	空响应时的错误处理
				}
			} catch (Throwable e) {
				errorProcess();
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		// Failed suggestion requests are ignored. Only the match request reacts to a failure.
		if (requestcode == 1) {//处理断网的情况
			// When the host cannot be resolved, the prescription page opens without an id instead
			// of the error screen.
			if (ex instanceof UnknownHostException) {
				mWebView.setVisibility(View.GONE);
				mProgressContainer.setVisibility(View.INVISIBLE);
		    	progressAnim.stopAndreset();
		    	Intent intent = new Intent(FormActivity.this,WebViewActivity.class);
				intent.putExtra("key_open_url", ShiFangApplication.getHtmlUrl("/shifang/prescription.php", ""));
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				errorProcess();
			}
		}
	}

	@Override
	public void onSuccess(int requestID, Object data) {
	}
}
