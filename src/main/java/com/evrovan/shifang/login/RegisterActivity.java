/*
 * Registers a new account in two server steps. First it checks the SMS code the user entered with
 * the phone number, then it sends the hashed password together with the code. The register button
 * becomes selected only when phone, code and password are all non-empty. A click sends the check
 * request, and an "ok" reply to it chains into `registerUser`. An "ok" reply to that call
 * completes the flow through `ShiFangUtil`. The activity also sends code requests with a
 * countdown, clears the phone field, opens the agreement page and goes back.
 */
package com.evrovan.shifang.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.shifang.R;
import com.evrovan.shifang.activity.WebViewActivity;
import com.evrovan.shifang.anims.AnimationExecutor;
import com.evrovan.shifang.anims.CountDownAnimation;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.network.AsyncNetWorkTask;
import com.evrovan.shifang.network.MSZYResponseCallBack;
import com.evrovan.shifang.network.ResponseCallBack;
import com.evrovan.shifang.util.DefaultGsonUtil;
import com.evrovan.shifang.util.ShiFangUtil;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, ResponseCallBack {
    private EditText mEditPassWd;
    private EditText mEditCheckPassWd;
    private EditText mEditPhoneNumber;
    private String phoneNumber;
    private ImageButton mDelete;
    private View mBack;
    private TextView mRegisterProtocal;

    private RelativeLayout mCheckBtnContainer;
    private Button mNewCheckCode;

    private AnimationExecutor countDownExecutor;

    private RelativeLayout mPassWdLoginBtn;

    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask loginTask;
    /**
     * Tracks the code-check step; each field here holds the latest task of its kind, and the
     * earlier one is flagged stopped before being replaced.
     */
    private AsyncNetWorkTask registCheckTask;
    /**
     * Tags given to each task and returned to `onSuccess`. `REGISTERCHECKREQUESTCODE` is the first
     * step and `REGISTERREQUESTCODE` the second.
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int REGISTERREQUESTCODE = 1;
    private static final int REGISTERCHECKREQUESTCODE = 2;

    /**
     * Binds the views and listeners of `activity_register`; it must follow `setContentView` in
     * `onCreate`.
     */
    private void init() {
        phoneNumber = "";
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mRegisterProtocal = (TextView) findViewById(R.id.register_protocal);
        mRegisterProtocal.setOnClickListener(this);
        mEditPassWd = (EditText) findViewById(R.id.loginpassWd);
        mEditPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditCheckPassWd = (EditText) findViewById(R.id.checkpassWd);
        mEditCheckPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditPhoneNumber = (EditText) findViewById(R.id.phonenumber);
        mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumber = s != null ? s.toString() : "";
                if (phoneNumber.equals("")) {
                    mDelete.setVisibility(View.GONE);
                } else {
                    mDelete.setVisibility(View.VISIBLE);
                }
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mDelete = (ImageButton) findViewById(R.id.delete);
        mDelete.setOnClickListener(this);

        mCheckBtnContainer = (RelativeLayout) findViewById(R.id.checkBtnContainer);
        // The countdown runs on the container around the code button, and it starts only when a
        // code request gets an "ok" reply.
        countDownExecutor = new AnimationExecutor(new CountDownAnimation(mCheckBtnContainer,1000));

        mNewCheckCode = (Button) findViewById(R.id.newcheckcode);
        mNewCheckCode.setOnClickListener(this);
        mPassWdLoginBtn = (RelativeLayout) findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);
    }

    /**
     * Unlike login, all three fields are required here. Example: phone "138", code "1234" and an
     * empty password leave the button unselected, so clicks are ignored.
     */
    private void notifyLoginBtn() {
        String checkPassWd = mEditCheckPassWd.getText() != null ? mEditCheckPassWd.getText().toString() : "";
        String passWd = mEditPassWd.getText() != null ? mEditPassWd.getText().toString() : "";
        if(!"".equals(phoneNumber) && !"".equals(checkPassWd) && !"".equals(passWd)) {
            mPassWdLoginBtn.setSelected(true);
        } else {
            mPassWdLoginBtn.setSelected(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
        // Registers this screen with `ShiFangUtil` so that `clearLoginActivities`, called after a
        // successful registration, covers it; `finish` removes it.
        ShiFangUtil.addLoginActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
        ShiFangUtil.removeLoginActivity(this);
    }

    @Override
    public void onClick(View v) {
        // A code request sends whatever `phoneNumber` holds, empty included; the server's reply
        // decides between the countdown and an error toast.
        if (v == mNewCheckCode) {
            if(checkcodeTask != null) {
                checkcodeTask.setStopped(true);
            }
            checkcodeTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ShiFangApplication.getTcmUrl("get_authcode","&uid="+phoneNumber), AsyncNetWorkTask.GET, AUTHREQUESTCODE);
            checkcodeTask.execute();
        }else if(v == mPassWdLoginBtn){
            // The click only starts the code check. The password is not sent until that check's
            // response arrives in `onSuccess`.
            if(mPassWdLoginBtn.isSelected()) {
                if(registCheckTask != null) {
                    registCheckTask.setStopped(true);
                }
                String checkPassWd = mEditCheckPassWd.getText() != null ? mEditCheckPassWd.getText().toString() : "";
                // The check reuses the same endpoint name and parameters as code login, with its
                // own request code.
                registCheckTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ShiFangApplication.getTcmUrl("sf_login_code","&auth_code="+checkPassWd+"&uid="+phoneNumber), AsyncNetWorkTask.GET, REGISTERCHECKREQUESTCODE);
                registCheckTask.execute();
            }
        } else if(v == mDelete) {
            mEditPhoneNumber.setText("");
        } else if(v == mRegisterProtocal) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Passes the agreement page's address, built by `ShiFangApplication.getHtmlUrl`, to
            // `WebViewActivity` under the "key_open_url" extra.
            intent.putExtra("key_open_url",ShiFangApplication.getHtmlUrl("/shifang/register/agreement.html",""));
            startActivity(intent);
            overridePendingTransition(R.anim.right_in,R.anim.left_out);
        } else if(v == mBack) {
            finish();
        }
    }

    /**
     * Second step, called only from `onSuccess` after the code check replies "ok". It reads both
     * fields again at that moment, so edits made while the check was in flight are used.
     */
    private void registerUser() {
        if(loginTask != null) {
            loginTask.setStopped(true);
        }
        String checkPassWd = mEditCheckPassWd.getText() != null ? mEditCheckPassWd.getText().toString() : "";
        String passWd = mEditPassWd.getText() != null ? mEditPassWd.getText().toString() : "";
        // The password goes out as `ShiFangUtil.getMD5(passWd)` next to the raw code and phone
        // number.
        loginTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ShiFangApplication.getTcmUrl("sf_mod_sec","&auth_sec="+ShiFangUtil.getMD5(passWd)+"&auth_code="+checkPassWd+"&uid="+phoneNumber), AsyncNetWorkTask.GET, REGISTERREQUESTCODE);
        loginTask.execute();
    }

    /**
     * Routes each non-null `JsonObject` result by request code and its "code" field. An "ok" reply
     * to the code request starts the countdown, to the check runs `registerUser`, and to
     * registration finishes the flow. An "error" reply with an "errno" shows a toast, and other
     * replies are dropped.
     */
    @Override
    public void onSuccess(Object result, int requestCode) {
        if (result != null) {
            JsonObject jsonObject = (JsonObject) result;
            if(requestCode == AUTHREQUESTCODE) {
                String code = DefaultGsonUtil.getAsString(jsonObject,"code",null);
                if("ok".equals(code)) {
                    countDownExecutor.execute();
                } else if("error".equals(code)) {
                    int errCode = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                    if(errCode != -1) {
                        toastErrorMsg(errCode,requestCode);
                    }
                }
            } else if(requestCode == REGISTERREQUESTCODE) {
                String code = DefaultGsonUtil.getAsString(jsonObject,"code",null);
                if("ok".equals(code)) {
                    // Passes true and the phone number to `ShiFangUtil.submitEdit`, then clears
                    // the registered login screens, in the same order as
                    // `LoginActivity.rebootApplication`.
                    ShiFangUtil.submitEdit(true,phoneNumber);
                    ShiFangUtil.clearLoginActivities();
                } else if("error".equals(code)) {
                    int errCode = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                    if(errCode != -1) {
                        toastErrorMsg(errCode,requestCode);
                    }
                }
            }else if(requestCode == REGISTERCHECKREQUESTCODE) {
                   String code = DefaultGsonUtil.getAsString(jsonObject,"code",null);
                   if("ok".equals(code)) {
                       registerUser();
                   } else if("error".equals(code)) {
                       int errCode = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                       if(errCode != -1) {
                           toastErrorMsg(errCode,requestCode);
                       }
                   }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, int requestCode) {

    }

    /**
     * Maps the same `errno` values as `LoginActivity`, 1, 3, 4 and 11 to 14, to fixed short
     * toasts. Unlisted values and `requestCode` have no effect.
     */
    private void toastErrorMsg(int errCode, int requestCode) {
        switch (errCode) {
            case 1:
                Toast.makeText(this,"手机号不合法", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this,"验证码短信发送失败",Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this,"操作频繁，请稍后重试",Toast.LENGTH_SHORT).show();
                break;
            case 11:
                Toast.makeText(this, "用户未注册", Toast.LENGTH_SHORT).show();
                break;
            case 12:
                Toast.makeText(this,"用户密码错误",Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(this,"验证码错误",Toast.LENGTH_SHORT).show();
                break;
            case 14:
                Toast.makeText(this,"验证码超时",Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
