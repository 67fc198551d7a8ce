/*
 * Resets a password with an SMS verification code. The user supplies a phone number, asks for a
 * code, then submits the new password together with that code. The FROM extra picks the mode:
 * FROMNORMAL lets the user type the number, and any other value takes it from the UID extra and
 * locks the field. Text watchers keep the submit button's selected state in step with the inputs,
 * and that state gates the reset request. Both requests run as GET AsyncNetWorkTasks through
 * MSZYResponseCallBack, and onSuccess tells them apart by request code: a sent code starts a
 * countdown, and a successful reset clears the login activities.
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
import com.evrovan.shifang.anims.AnimationExecutor;
import com.evrovan.shifang.anims.CountDownAnimation;
import com.evrovan.shifang.application.ShiFangApplication;
import com.evrovan.shifang.network.AsyncNetWorkTask;
import com.evrovan.shifang.network.MSZYResponseCallBack;
import com.evrovan.shifang.network.ResponseCallBack;
import com.evrovan.shifang.util.DefaultGsonUtil;
import com.evrovan.shifang.util.ShiFangUtil;

public class ForgetPassWdActivity extends AppCompatActivity implements View.OnClickListener,ResponseCallBack {

    private TextView mTopTitle;
    private RelativeLayout mCheckBtnContainer;
    private RelativeLayout mPassWdLoginBtn;
    private EditText mEditPassWd;
    private EditText mEditCheckPassWd;
    private EditText mEditPhoneNumber;
    private Button mNewCheckCode;
    /**
     * This phone number goes into both requests. In normal mode the phone field's watcher keeps it
     * in sync; in the other mode it is read once from the UID extra and can be null.
     */
    private String phoneNumber;
    private ImageButton mDelete;
    public static final String FROM = "from";
    public static final int FROMNORMAL = 0;
    public static final int FROMSETTING = 1;
    public static final String UID = "uid";
    private int from;
    private AnimationExecutor countDownExecutor;
    private static final String LOGINOP = "zyb_mod_sec";
    private static final String AUTHOP = "zyb_get_authcode";
    /**
     * Each AsyncNetWorkTask is given one of these request codes, and onSuccess receives it back to
     * tell the code request (0) from the reset request (1).
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int LOGINREQUESTCODE = 1;
    private View mBack;

    private void init() {
        mTopTitle = (TextView) findViewById(R.id.topTitle);
        mPassWdLoginBtn = (RelativeLayout) findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);
        Intent intent = getIntent();
        // Any value other than FROMNORMAL, not only FROMSETTING, takes the prefilled-number path.
        from = intent.getIntExtra(FROM, FROMNORMAL);
        if (from == FROMNORMAL) {
            phoneNumber = "";
        } else {
            phoneNumber = intent.getStringExtra(UID);
            mTopTitle.setText("重新设置密码");
        }
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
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
        // This field's text is sent as auth_code, so it holds the verification code, not a
        // repeated password.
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
        if (from == FROMNORMAL) {
            // The watcher is added only in normal mode, so the setText in the other branch does
            // not fire it. mDelete is assigned further down, but it is touched only once the user
            // edits the text.
            mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is visible only while the number is non-empty.
                    phoneNumber = s != null ? s.toString(): "";
                    if ("".equals(phoneNumber)) {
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
        } else {
            if (phoneNumber != null) {
                mEditPhoneNumber.setText(phoneNumber);
            }
            mEditPhoneNumber.setEnabled(false);
            // No phone watcher runs in this mode, so the button state is set once here for the
            // prefilled number.
            notifyLoginBtn();
        }
        mDelete = (ImageButton) findViewById(R.id.delete);
        mDelete.setOnClickListener(this);
        mCheckBtnContainer = (RelativeLayout) findViewById(R.id.checkBtnContainer);
        // The countdown is built once and started only when the server reports that a code was
        // sent.
        countDownExecutor = new AnimationExecutor(new CountDownAnimation(mCheckBtnContainer,1000));
        mNewCheckCode = (Button) findViewById(R.id.newcheckcode);
        mNewCheckCode.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_wd);
        init();
        ShiFangUtil.addLoginActivity(this);
    }

    /**
     * The button is selected only when the phone number, the code and the password are all
     * non-empty; a null phoneNumber is not equal to "" and so counts as filled.
     */
    private void notifyLoginBtn() {
        String checkPasswd = mEditCheckPassWd.getText() != null ? mEditCheckPassWd.getText().toString() : "";
        String passWd = mEditPassWd.getText() != null ? mEditPassWd.getText().toString() : "";
        if (!"".equals(phoneNumber) && !"".equals(checkPasswd) && !"".equals(passWd)) {
            mPassWdLoginBtn.setSelected(true);
        } else {
            mPassWdLoginBtn.setSelected(false);
        }
    }

    @Override
    public void finish() {
        // The closing transition is set right after super.finish(), and the screen then leaves the
        // login-activity list that onCreate added it to.
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        ShiFangUtil.removeLoginActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mNewCheckCode) {
            if (phoneNumber != null) {
                // A previous code request is flagged with setStopped(true) before the field is
                // overwritten by the new task.
                if (checkcodeTask != null) {
                    checkcodeTask.setStopped(true);
                }
                checkcodeTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ShiFangApplication.getTcmUrl("get_authcode","&uid=" + phoneNumber), AsyncNetWorkTask.GET,AUTHREQUESTCODE);
                checkcodeTask.execute();
            }
        } else if (v == mPassWdLoginBtn) {
            // An unselected button means one of the three inputs is empty, and the tap is ignored.
            if (mPassWdLoginBtn.isSelected()) {
                if (loginTask != null) {
                    loginTask.setStopped(true);
                }
                String checkPasswd = mEditCheckPassWd.getText() != null ? mEditCheckPassWd.getText().toString() : "";
                String passWd = mEditPassWd.getText() != null ? mEditPassWd.getText().toString() : "";
                // The password goes through ShiFangUtil.getMD5 before it is sent. The code and the
                // phone number are appended as they are, and the reset request uses
                // LOGINREQUESTCODE.
                loginTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this),ShiFangApplication.getTcmUrl(
                        "sf_mod_sec","&auth_sec="+ ShiFangUtil.getMD5(passWd) + "&auth_code=" + checkPasswd + "&uid=" + phoneNumber), AsyncNetWorkTask.GET,LOGINREQUESTCODE);
                loginTask.execute();
            }
        } else if (v == mDelete) {
            mEditPhoneNumber.setText("");
        } else if(v == mBack) {
            finish();
        }
    }

    private AsyncNetWorkTask loginTask;
    private AsyncNetWorkTask checkcodeTask;

    @Override
    public void onSuccess(Object data, int requestCode) {
        if (data != null) {
            // The response is cast to JsonObject. A code of "ok" means success, "error" comes with
            // an errno, and any other or missing code is ignored.
            final JsonObject obj = (JsonObject) data;
            if (requestCode == AUTHREQUESTCODE) {
                String code = DefaultGsonUtil.getAsString(obj,"code",null);
                if ("ok".equals(code)) {
                    // success get authcode
                    countDownExecutor.execute();
                } else if ("error".equals(code)) {
                    // error report
                    int errno = DefaultGsonUtil.getAsInt(obj,"errno",-1);
                    // errno falls back to -1 when it is absent, and in that case no message is
                    // shown.
                    if (errno != -1) {
                        toastErrorMsg(errno, requestCode);
                    }
                }
            } else if (requestCode == LOGINREQUESTCODE) {
                String code = DefaultGsonUtil.getAsString(obj,"code",null);
                if ("ok".equals(code)) {
                    // A successful reset passes the whole response on, but rebootApplication uses
                    // it only for its null check.
                    rebootApplication(obj);
                } else if ("error".equals(code)) {
                    int errno = DefaultGsonUtil.getAsInt(obj,"errno",-1);
                    if (errno != -1) {
                        toastErrorMsg(errno, requestCode);
                    }
                }
            }
        }
    }

    /**
     * A network failure is dropped without a message or a retry, and the button stays usable.
     */
    @Override
    public void onFailure(Throwable e, int requestCode) {
        // net error
    }
    private void toastErrorMsg(int errCode, int requestCode) {
        // Only errnos 1, 3, 4, 11, 12, 13 and 14 show a toast, and any other errno shows nothing.
        // For example, a reset returning errno 13 shows the wrong-code toast.
        switch (errCode) {
            case 1:
                Toast.makeText(this, "手机号不合法", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this,"验证码短信发送失败",Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this,"操作频繁，请稍后重试",Toast.LENGTH_SHORT).show();
                break;
            case 11:
                Toast.makeText(this,"用户未注册",Toast.LENGTH_SHORT).show();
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

    private void rebootApplication(JsonObject obj) {
        if (obj != null) {
            // submitEdit is given true and the phone number first; then
            // ShiFangUtil.clearLoginActivities runs over the list this screen joined in onCreate.
            ShiFangUtil.submitEdit(true,phoneNumber);
            ShiFangUtil.clearLoginActivities();
        }
    }
}
