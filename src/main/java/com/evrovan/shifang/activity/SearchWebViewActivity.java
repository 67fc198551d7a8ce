/*
 * Hosts a WebView for server pages, opened either from a link with the custom scheme or from an
 * intent extra. It adds a title bar with share, favourite and edit buttons, and a search box whose
 * suggestion list replaces the page while typing. The WebViewClient resets the bar at each page
 * start, chooses which buttons to show from substrings of the URL, and builds the share title from
 * the page title. A bridge named JSInvoker is given this activity and the WebView. Favourite add,
 * favourite delete and suggestion requests all report back through onSuccess, told apart by
 * request code 0, 1 and SUGGTYPE.
 */
package com.evrovan.shifang.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.evrovan.shifang.adapter.DoctorHerbSuggAdapter;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.dialog.ShareDialog;
import com.evrovan.shifang.javascript.SearchJSInvoker;
import com.evrovan.shifang.model.DoctorHerb;
import com.evrovan.shifang.network.AsyncNetWorkTask;
import com.evrovan.shifang.util.DeviceUtil;
import com.evrovan.shifang.util.ShiFangUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理webview， 基于WebView
 *
 */
public class SearchWebViewActivity extends AppCompatActivity implements
												AsyncNetWorkTask.Callback {

	// extra intent key to get the URL of this WebViewActivity
    public static String KEY_OPEN_URL = "key_open_url";
    /**
     * Name of the query parameter that carries the page address in a custom-scheme link.
     */
    public static String URL = "url";
    /**
     * Share image restored by reset() at every page start, until setSocialImage replaces it.
     */
    private static final String DEFAULT_SOCIAL_IMAGE = "http://img.example/app/default_share_image";

	// url address load this webview
	private String mOpenUrl;
	// Control browse back & forth
	private WebView mWebView;
    private LinearLayout mBack;
    private ImageButton mBackbtn;
    private TextView mTitlteView;
    private Button mEditbtn;
    /**
     * Tracks only the edit button's label: 0 shows the edit label, 1 shows the cancel label. It
     * goes back to 0 at each page start.
     */
    private int editMode;
    private ImageButton mStoragebtn;
    private ImageButton mSharebtn;
    private RelativeLayout progress_r1;
    private View progress_bar;
	private RelativeLayout mWifiError;

    /**
     * Address of the page now loading, taken in onPageStarted; it drives the button and
     * share-title choices and is the link that gets shared.
     */
    private String mCurrentUrl;
    private String mTitle;
	/**
	 * Value below the 0..100 WebView progress range, used only to hide the progress views.
	 */
	private static final int PROGRESS_INVISIBLE = -1;

    private String socialTitle;
    private String socialContent;
    private String socialImage;
    private RelativeLayout.LayoutParams params;
    /**
     * maxWidth, minWidth and scale are computed on first use, and again until the layout reports a
     * real width, which sets progressInitFlag.
     */
    private int maxWidth;
    private int minWidth;
    private float scale;
    private boolean progressInitFlag = false;
    /**
     * type, id and collectId describe the page's favourite state; an empty collectId means the
     * item is not collected.
     */
    private String type = "";
    private String id = "";
    private String collectId = "";

	/**
	 * Request code for suggestion lookups, kept apart from 0 (favourite add) and 1 (favourite
	 * delete) in onSuccess.
	 */
	private static final int SUGGTYPE = 5;
	private EditText mSearchQuery;
	private Button mQuitBtn;
	private ImageButton mDelete;
	private ListView mSugg;
	private AsyncNetWorkTask suggTask;
	private InputMethodManager imm;
	/**
	 * True while suggestion mode is on; text changes start lookups only then.
	 */
	private boolean isSuggShow = false;
	private ArrayList<DoctorHerb> doctorHerbs = new ArrayList<DoctorHerb>();
	private DoctorHerbSuggAdapter doctorHerbSuggAdapter;

	/**
	 * Favourite ids removed through favou_del during this activity's life; cleared in onDestroy.
	 */
	private ArrayList<String> deletedIds;

	/**
	 * Set by onReceivedError so the following page start and finish skip their updates;
	 * onPageFinished and onResume clear it.
	 */
	private boolean isError = false;
	/**
	 * Scheme that marks a launch from an outside link, whose address must then pass the host
	 * check.
	 */
	private String scheme = "sogoushifang";

	/**
	 * Set in onDestroy so a late onPageStarted does not touch the views.
	 */
	private boolean isDestroyed = false;
	/**
	 * Current favourite request; an older one is marked stopped before a new one takes its place.
	 */
	private AsyncNetWorkTask task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_web_view);

        ((ShiFangApplication)getApplication()).addActivities(this);
		// init() must run first because it creates mWebView, which loadUrl() uses.
		init();
        // Get the url parameter, which is the url of this WebViewActivity
		Intent intent = getIntent();
        Uri uri = intent.getData();
		if(uri != null && scheme.equals(uri.getScheme())){
			mOpenUrl = uri.getQueryParameter(URL);
			mCurrentUrl = mOpenUrl;
			// A link from outside opens only the ShiFang server's pages, since they get the JSInvoker.
			if (mOpenUrl == null || !mOpenUrl.startsWith(ShiFangApplication.HOST + "/")) {
				finish();
				return;
			}
			loadUrl();
		}else{
			// Other launches read the address from the KEY_OPEN_URL extra, with no host check.
			Bundle bundle = intent.getExtras();
			mOpenUrl = bundle.getString(KEY_OPEN_URL);
			mCurrentUrl = mOpenUrl;
			loadUrl();
		}
	}

	/**
	 * load homepage
	 */
	private void loadUrl() {
		// onPageStarted later copies the address actually loaded into mCurrentUrl, so redirects
		// replace this value.
		mWebView.loadUrl(mOpenUrl);
	}

	/**
	 * Hides the page and the edit button; the error view is left as it is.
	 */
	public void setEmptyView(){
		mWebView.setVisibility(View.GONE);
		mEditbtn.setVisibility(View.GONE);
	}

	public void setEmptyView2(){
		mEditbtn.setVisibility(View.GONE);
	}
    /**
     * Runs at every page start so share text, favourite data and title from one page never carry
     * into the next. The favourite button stays hidden until setCollectParams shows it.
     */
    private void reset(){
        mWebView.setVisibility(View.VISIBLE);
        mEditbtn.setVisibility(View.VISIBLE);
        mWifiError.setVisibility(View.GONE);
        mSharebtn.setVisibility(View.VISIBLE);
        mStoragebtn.setVisibility(View.GONE);
        mStoragebtn.setSelected(false);

        socialTitle = "";
        socialContent = "";
        socialImage = DEFAULT_SOCIAL_IMAGE;
        type = "";
        id = "";
        collectId = "";
        mTitlteView.setText("");
    }

    public void setSocialContent(String socialContent){
        this.socialContent = socialContent;
    }
    public void setSocialImage(String socialImage){
        this.socialImage = socialImage;
    }

	/**
	 * The back key never reaches super.onKeyDown; back() steps back through WebView history or
	 * finishes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			result = false;
		}else{

			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /**
     * Shows the favourite button and marks it selected only when collectId is non-empty, e.g. ""
     * shows it unselected and "17" shows it selected.
     */
    public void setCollectParams(String type, String id, String collectId){
        this.type = type;
        this.id = id;
        this.collectId = collectId;
        mStoragebtn.setVisibility(View.VISIBLE);
        if("".equals(collectId)){
            mStoragebtn.setSelected(false);
        }else{
            mStoragebtn.setSelected(true);
        }
    }

	/**
	 * The suggestion list itself stays hidden until onSuccess has results to show.
	 */
	private void showSugg(){
		isSuggShow = true;
		mQuitBtn.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}

	/**
	 * isSuggShow is cleared before setText so that filling the box does not start another
	 * suggestion lookup. A null or empty query only leaves suggestion mode; a query such as "ab"
	 * loads the medicine page with "&query=ab", UTF-8 URL-encoded.
	 */
	private void gotoSearch(String query){
		isSuggShow = false;
		mSugg.setVisibility(View.GONE);
		mQuitBtn.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		if(query != null && !"".equals(query)){
			try {
				mSearchQuery.setText(query);
				mWebView.loadUrl(ShiFangApplication.getHtmlUrl("/zhongyibang/medicine", "&query=" + URLEncoder.encode(query, "utf-8")));
			} catch (UnsupportedEncodingException e) {
			}
		}
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
	}

	/**
	 * Leaves suggestion mode like gotoSearch but loads nothing; the box keeps its text.
	 */
	private void gotoQuit(){
		isSuggShow = false;
		mSugg.setVisibility(View.GONE);
		mQuitBtn.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
	}

    @SuppressLint("JavascriptInterface")
    private void init(){
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		deletedIds = new ArrayList<>();
		progress_r1 = (RelativeLayout) findViewById(R.id.progress_r1);
		progress_bar = findViewById(R.id.progress_bar);
		mWifiError = (RelativeLayout) findViewById(R.id.empty_collection);

        mEditbtn = (Button) findViewById(R.id.editbtn);
        mEditbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button)v;
                HashMap<String, String> attrs = new HashMap<>();
                // Both branches run the same page script toggleShow(), so the page holds its own
                // edit state; the analytics attribute records the mode before the click.
                if (editMode == 0) {
                    attrs.put("edit", "0");
                    MobclickAgent.onEvent(SearchWebViewActivity.this, "webview_edit", attrs);
                    editMode = 1;
                    button.setText("取消");
                    mWebView.loadUrl("javascript:window.toggleShow()");
                } else {
                    attrs.put("edit", "1");
                    MobclickAgent.onEvent(SearchWebViewActivity.this, "webview_edit", attrs);
                    editMode = 0;
                    button.setText("编辑");
                    mWebView.loadUrl("javascript:window.toggleShow()");
                }
            }
        });
        mBack = (LinearLayout) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("activity", "WebViewActivity");
				MobclickAgent.onEvent(SearchWebViewActivity.this, "back", attrs);
				back();
			}
		});

        mBackbtn = (ImageButton) findViewById(R.id.backbtn);
        mBackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> attrs = new HashMap<String, String>();
                attrs.put("activity", "WebViewActivity");
                MobclickAgent.onEvent(SearchWebViewActivity.this, "back", attrs);
                back();
            }
        });

        mTitlteView = (TextView) findViewById(R.id.title);
        mSharebtn = (ImageButton) findViewById(R.id.share);
        mSharebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				MobclickAgent.onEvent(SearchWebViewActivity.this, "webview_share");
                ShareDialog shareDialog = new ShareDialog(SearchWebViewActivity.this, mCurrentUrl, socialTitle, socialContent, socialImage);
                shareDialog.show();
            }
        });

        mStoragebtn = (ImageButton) findViewById(R.id.storage);
        mStoragebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Users who are not logged in go to login and no request is sent.
				if(!ShiFangApplication.LOGIN){
					ShiFangUtil.login(SearchWebViewActivity.this);
				}else {
					MobclickAgent.onEvent(SearchWebViewActivity.this, "webview_storage");
					if (task != null) {
						task.setStopped(true);
					}
					// Empty collectId adds a favourite by id and type (request 0); otherwise it
					// deletes by collectId (request 1). onSuccess then flips the button.
					if ("".equals(collectId)) {
						task = new AsyncNetWorkTask(SearchWebViewActivity.this, ShiFangApplication.getTcmUrl("favou_add", "&id=" + id + "&type=" + type), AsyncNetWorkTask.GET, 0);
						task.execute();
					} else {
						task = new AsyncNetWorkTask(SearchWebViewActivity.this, ShiFangApplication.getTcmUrl("favou_del", "&id=" + collectId), AsyncNetWorkTask.GET, 1);
						task.execute();
					}
				}
            }
        });

		mWebView = (WebView) findViewById(R.id.webview);
		String userAgent = mWebView.getSettings().getUserAgentString();
		// Appends " shifang " and the app version to the default user agent.
		mWebView.getSettings().setUserAgentString(userAgent+" shifang "+ShiFangApplication.VERSION);
		mWebView.getSettings().setJavaScriptEnabled(true); //启用js
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setBlockNetworkImage(false); //解决图片不显示
		mWebView.addJavascriptInterface(new SearchJSInvoker(this, mWebView), "JSInvoker");
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Skips the reset while an error is pending or after destruction, so the error
				// view stays visible.
				if(!isError && !isDestroyed){
                    reset();
					mCurrentUrl = url;
					editMode = 0;
					mEditbtn.setVisibility(View.GONE);
					mEditbtn.setText("编辑");
					mSharebtn.setVisibility(View.VISIBLE);
                    // The first match decides: recomm.php hides share, favor.php hides share and
                    // shows edit, and the three listed pages hide share. Other pages keep share
                    // and hide edit.
                    if(mCurrentUrl.indexOf("recomm.php")>0){
						mSharebtn.setVisibility(View.GONE);
					}else if(mCurrentUrl.indexOf("favor.php")>0){
						mSharebtn.setVisibility(View.GONE);
						mEditbtn.setVisibility(View.VISIBLE);
					}else if(mCurrentUrl.indexOf("comparison.php")!=-1 ||
							mCurrentUrl.indexOf("prescriptionList.php")!=-1 ||
							mCurrentUrl.indexOf("feedback.php")!=-1){
						mSharebtn.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The finish of a failed load only clears the flag, so the error page's title is
				// never shown.
				if(isError) {
					isError = false;
				}else {
					String title = view.getTitle();
					if (title != null && !"".equals(title)) {
						// prescriptionDetail.php must be tested before the bare "prescription"
						// match, which it also contains. Pages matching none keep the empty share
						// title set by reset().
						if (mCurrentUrl.indexOf("prescriptionDetail.php") != -1) {
							socialTitle = "中医识方：" + title + "的故事";
						}else if(mCurrentUrl.indexOf("herb.php") != -1){
							socialTitle = "中医识方：你了解" + title + "吗？";
						}else if(mCurrentUrl.indexOf("prescription") != -1){
							socialTitle = "我发现了一个能识别中医处方的APP";
						}

						mTitle = title;
						String showTitle = mTitle;
						// Titles over 10 characters keep their first and last five, e.g.
						// "abcdefghijkl" becomes "abcde...hijkl".
						if (showTitle.length() > 10) {
							showTitle = showTitle.substring(0, 5) + "..." + showTitle.substring(showTitle.length() - 5);
						}
						mTitlteView.setText(showTitle);
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When logged in, every link followed gets "&uid=" plus the user id unless it
				// already has it, e.g. "p.php?a=1" becomes "p.php?a=1&uid=42". Returning true
				// stops the WebView from also loading the unmodified address.
				if(ShiFangApplication.LOGIN && !url.contains("uid="+ShiFangApplication.UID)){
					url = url + "&uid="+ShiFangApplication.UID;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Shows the error view and hides edit and share; onPageStarted leaves them this
				// way until the flag is cleared.
				isError = true;
				mWifiError.setVisibility(View.VISIBLE);
				mEditbtn.setVisibility(View.GONE);
				mSharebtn.setVisibility(View.GONE);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress){
				super.onProgressChanged(view, newProgress);
				setLoadingProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Same title and share-title rules as onPageFinished; this callback can arrive
				// before the page finishes, so the title appears earlier.
				if(!isError && title != null && !"".equals(title)){
					if (mCurrentUrl.indexOf("prescriptionDetail.php") != -1) {
						socialTitle = "中医识方：" + title + "的故事";
					}else if(mCurrentUrl.indexOf("herb.php") != -1){
						socialTitle = "中医识方：你了解" + title + "吗？";
					}else if(mCurrentUrl.indexOf("prescription") != -1){
						socialTitle = "我发现了一个能识别中医处方的APP";
					}

					mTitle = title;
					String showTitle = mTitle;
					if (showTitle.length() > 10) {
						showTitle = showTitle.substring(0, 5) + "..." + showTitle.substring(showTitle.length() - 5);
					}
					mTitlteView.setText(showTitle);
				}
			}
		});

		mDelete = (ImageButton) findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchQuery.setText("");
			}
		});

		mSugg = (ListView) findViewById(R.id.sugg);
		doctorHerbSuggAdapter = new DoctorHerbSuggAdapter(doctorHerbs, this);
		mSugg.setAdapter(doctorHerbSuggAdapter);
		mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DoctorHerb doctorHerb = (DoctorHerb) doctorHerbSuggAdapter.getItem(position);
				MobclickAgent.onEvent(SearchWebViewActivity.this, "prescription_sugg_select");
				gotoSearch(doctorHerb.getName());
			}
		});


		mQuitBtn =(Button) findViewById(R.id.search);
		mQuitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchWebViewActivity.this, "prescription_sugg_cancel");
				gotoQuit();
			}
		});

		mSearchQuery = (EditText) findViewById(R.id.searchquery);
		mSearchQuery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the box enters suggestion mode once and consumes the down event.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(!isSuggShow) {
						showSugg();
					}
					return true;
				}
				return false;
			}
		});
		mSearchQuery.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isSuggShow && s != null){
					String query = s.toString();
					// An emptied box stops any pending lookup and clears and hides the list, so
					// stale results do not remain.
					if("".equals(query)){
						mDelete.setVisibility(View.GONE);
						if(suggTask != null){
							suggTask.setStopped(true);
						}
						if(mSugg.isShown()){
							doctorHerbs.clear();
							doctorHerbSuggAdapter.notifyDataSetChanged();
							mSugg.setVisibility(View.GONE);
						}
					}else{
						mDelete.setVisibility(View.VISIBLE);
						if(suggTask != null){
							suggTask.setStopped(true);
						}
						try {
							// The list is cleared before each new lookup because onSuccess appends
							// results instead of replacing them.
							doctorHerbs.clear();
							// Asks for three suggestions for the typed text, URL-encoded as UTF-8.
							suggTask = new AsyncNetWorkTask(SearchWebViewActivity.this, ShiFangApplication.getUrl("/tcm_sugg",
                                    "&reqtype=zyb_drug_suggestion&num=3&querystr=" + URLEncoder.encode(query, "utf-8")), AsyncNetWorkTask.GET, SUGGTYPE);

							suggTask.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSearchQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter searches with the box text, which is the same path as picking a
				// suggestion.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
					if(mSearchQuery.getText() != null){
						String query = mSearchQuery.getText().toString();
						gotoSearch(query);
					}
					return true;
				}
				return false;
			}
		});
    }

	/**
	 * Shared by the back key and both back buttons.
	 */
	private void back(){
		if (mWebView.canGoBack()){
			mWebView.goBack();
		}else {
            finish();
		}
	}
	/**
	 * Bar width grows linearly from minWidth to maxWidth. For example, with maxWidth 1080 px and
	 * minWidth 36 px, scale is 10.44, so progress 50 gives 36 + 522 = 558 px. At 100 the bar fills
	 * its parent, then the method calls itself with PROGRESS_INVISIBLE to hide both views.
	 */
	private void setLoadingProgress(int progress) {
		if (progress == PROGRESS_INVISIBLE) {
			  progress_r1.setVisibility(View.GONE);
			  progress_bar.setVisibility(View.GONE);
		} else {
			progress_r1.setVisibility(View.VISIBLE);
			progress_bar.setVisibility(View.VISIBLE);

			// init values of progress views
			if (progressInitFlag == false) {
				maxWidth = progress_r1.getWidth();
				// Before layout the container width is 0, so the display width is used and the
				// flag stays unset, so the value is measured again on the next call.
				if(maxWidth <= 0){
					maxWidth = getWindowManager().getDefaultDisplay().getWidth();
				}else{
					progressInitFlag = true;
				}
				minWidth = DeviceUtil.dip2px(12f);
				scale = (maxWidth - minWidth) / 100f;
			}

			ViewGroup.LayoutParams params = progress_bar.getLayoutParams();
			if (progress < 100) {
				params.width = (int) (minWidth + scale * progress);
			} else {
				params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
			}
			progress_bar.setLayoutParams(params);
			if (progress >= 100) {
				setLoadingProgress(PROGRESS_INVISIBLE);
			}

		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
        ((ShiFangApplication)getApplication()).removeActivities(this);
        // The bridge is removed and the WebView destroyed before pending requests are marked
        // stopped and isDestroyed is set.
        mWebView.removeJavascriptInterface("JSInvoker");
        mWebView.destroy();
		if (task != null) {
			task.setStopped(true);
		}
		if (suggTask != null) {
			suggTask.setStopped(true);
		}

		isDestroyed = true;
        deletedIds.clear();
        System.gc();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Clears any error left from before the pause so the next page start updates the views
		// again.
		isError = false;
        MobclickAgent.onResume(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including one from back() or a rejected outside link, plays the left-in,
		// right-out transition.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// A delete response is not parsed: the id is recorded, collectId is emptied so the next
		// click adds again, and the button is unselected.
		if(requestcode == 1){
			deletedIds.add(collectId);
			collectId = "";
			mStoragebtn.setSelected(false);
		}else if(requestcode == 0){
			try {
				String contentData = new String(data, "utf-8");
				if (contentData != null && !"".equals(contentData)) {
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(contentData);
					JsonObject obj = jsonElement.getAsJsonObject();
					// Expects {"code":"ok","content":{"id":...}}; only then is the new id stored
					// and the button selected. A JSON syntax error leaves the state unchanged.
					String code = obj.get("code").getAsString();
					if ("ok".equals(code)) {
						JsonObject content = obj.get("content").getAsJsonObject();

						collectId = content.get("id").getAsString();
						mStoragebtn.setSelected(true);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
			}
		}else if(requestcode == SUGGTYPE){

			try {
				String response = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement element = parser.parse(response);
				JsonObject object = element.getAsJsonObject();
				String code = object.get("code").getAsString();
				if ("ok".equals(code)) {
					// Expects content as an array of objects with "type" and "keyword", each
					// turned into a DoctorHerb appended to the list.
					JsonArray arrays = object.get("content").getAsJsonArray();
					for (JsonElement ele : arrays) {
						object = ele.getAsJsonObject();

						String type = object.get("type").getAsString();
						String name = object.get("keyword").getAsString();
						DoctorHerb doctorHerb = new DoctorHerb(name, type);
						doctorHerbs.add(doctorHerb);
					}
				}
				doctorHerbSuggAdapter.notifyDataSetChanged();
				// The list is shown only when at least one suggestion arrived, so an empty or
				// non-"ok" reply hides it.
				if(doctorHerbs.size() > 0){
					mSugg.setVisibility(View.VISIBLE);
				}else{
					mSugg.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				doctorHerbSuggAdapter.notifyDataSetChanged();
				mSugg.setVisibility(View.GONE);
			} catch (JsonSyntaxException e) {
				doctorHerbSuggAdapter.notifyDataSetChanged();
				mSugg.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {

	}
}
