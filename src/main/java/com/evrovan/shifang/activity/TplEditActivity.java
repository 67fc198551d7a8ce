/*
 * Lets the user write a note's text and send it to the server as a new note or as an update,
 * chosen by an int extra in the launching Intent. Typing keeps content in step with the edit box
 * and shows or hides the submit button. Submit URL-encodes that text and starts a network task. If
 * the reply's code is "ok", the callback returns RESULT_OK and closes the screen.
 */
package com.evrovan.shifang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evrovan.shifang.R;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.network.AsyncNetWorkTask;
import com.evrovan.shifang.util.DefaultGsonUtil;

import java.net.URLEncoder;

public class TplEditActivity extends AppCompatActivity implements View.OnClickListener, AsyncNetWorkTask.Callback {

    private LinearLayout mBack;

    private EditText mEdit;

    private Button mSubmit;

    /**
     * Holds ADDTAG or UPDATETAG, read from the Intent extra under TAG, and falls back to ADDTAG
     * when the extra is missing.
     */
    private int tag;

    public static final int  ADDTAG = 0;

    public static final int UPDATETAG = 1;

    public static final String TAG = "tag";

    /**
     * Holds the latest edit box text, or an empty string once the box is cleared.
     */
    private String content;

    private String noteId;
    public static final String NOTEID = "noteId";
    public static final String CONTENT = "content";

    /**
     * Holds the latest request, so a second submit can mark the earlier one stopped before
     * replacing it.
     */
    private AsyncNetWorkTask task;

    private void init(){

        mBack = (LinearLayout)findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mEdit = (EditText)findViewById(R.id.editDisease);

        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s != null && !"".equals(s.toString())) {

                    content = s.toString();
                    mSubmit.setVisibility(View.VISIBLE);
                }else {

                    // In update mode the button stays visible on empty text, but onClick still
                    // ignores empty content, so nothing is sent.
                    content = "";
                    if(tag == ADDTAG) {
                        mSubmit.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSubmit = (Button)findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);

        // The setText call below fires the watcher, so mSubmit must already be set by then.
        Intent in = getIntent();
        noteId = in.getStringExtra(NOTEID);
        content = in.getStringExtra(CONTENT);
        if(content != null) {
            mEdit.setText(content);
        }
        // Read after the text is set, so the watcher runs in add mode at that point; update mode
        // then forces the button visible.
        tag = in.getIntExtra(TAG,ADDTAG);
        if(tag == UPDATETAG) {
            mSubmit.setVisibility(View.VISIBLE);
        }

    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpl_edit);
        init();
    }

    @Override
    public void onClick(View v) {

        if(v == mBack) {

            finish();
        }else if(v == mSubmit) {

            if(content != null && !"".equals(content)) {
                try {
                    // Encoding "a b&c" gives "a+b%26c", so the text cannot break the query string
                    // it joins.
                    String cont = URLEncoder.encode(content,"utf-8");

                    if(task != null) {
                        task.setStopped(true);
                    }
                    if(tag == ADDTAG) {

                        task = new AsyncNetWorkTask(this, ShiFangApplication.getTcmUrl("sf_note_add","&content="+cont+"&id="+noteId));
                    }else {

                        // Both requests carry the same content and id parameters; only the action
                        // name passed to getTcmUrl differs.
                        task = new AsyncNetWorkTask(this,ShiFangApplication.getTcmUrl("sf_note_update","&content="+cont+"&id="+noteId));
                    }
                    task.execute();
                }catch (Throwable e) {}
            }
        }
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {

        if(data != null) {

            try {

                String result = new String(data,"utf-8");
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(result);
                // A reply that is not a JSON object, or that fails to parse, is dropped silently,
                // and the screen stays open.
                String code = DefaultGsonUtil.getAsString(element.getAsJsonObject(),"code",null);
                if("ok".equals(code)) {

                    Intent in = new Intent();
                    setResult(RESULT_OK,in);
                    TplEditActivity.this.finish();
                }

            }catch (Throwable e) {}
        }
    }

    @Override
    public void onFailure(Throwable ex, int requestcode) {

    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, by back or by a saved note, plays this same animation pair.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


}
