/*
 * Runs a command line typed into a text field as a child process and shows its output on screen as
 * it arrives. A click on the button checks the input, switches the button to a busy state through
 * the handler, and starts a worker thread. The worker reads the process output line by line and
 * posts the growing text back through the same handler, then posts a stop message that re-enables
 * the button. The process and the stop flag are shared between the worker and onDestroy, which
 * ends a running command when the screen closes.
 */
package com.torbezo.trustaccess.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 终端仿真器
 *
 */
public class TerminalEmulatorActivity extends AppCompatBaseActivity {
    private EditText mEditText;
    private Button mConfirm;
    private TextView mResulttext;
    private Thread mExecShellThread;
    /**
     * Volatile so that onDestroy, on the UI thread, sees the process the worker thread has just
     * started.
     */
    private volatile Process mProcess = null;
    /**
     * The worker checks this before each line it reads, so setting it alone does not end a read
     * that is already waiting.
     */
    private volatile boolean mStopThread = false;
    private BufferedReader mReader = null;
    private BufferedReader mErrorReader = null;

    /**
     * Message codes for mExecShellHandle; every case changes views, so these messages must be
     * handled on the UI thread.
     */
    private final int HANDLE_SHOWRESULT = 1;
    private final int HANDLE_THREADSTART = 2;
    private final int HANDLE_THREADSTOP = 3;

    /**
     * Built with the activity and given no looper, so it attaches to the creating thread's looper
     * and the worker's sendToTarget calls update the views there.
     */
    private Handler mExecShellHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_SHOWRESULT:
                    // The message carries all output so far, not only the newest line, so setText
                    // replaces the whole view each time.
                    String res = (String) msg.obj;
                    mResulttext.setText(res);
                    break;
                case HANDLE_THREADSTART:
                    mConfirm.setText(R.string.execing);
                    mConfirm.setClickable(false);   //禁止点击发送
                    mConfirm.setBackgroundColor(Color.GRAY);
                    break;
                case HANDLE_THREADSTOP:
                    // The worker sends this from its finally block, so the button comes back after
                    // every run, whether it ended normally, failed or was stopped.
                    mConfirm.setClickable(true);
                    mConfirm.setBackgroundResource(R.drawable.sso_ok_button_selector);
                    mConfirm.setText(R.string.start);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_emulator);

        //获取ActionBar
        ActionBar actionBar = getSupportActionBar();

        //获取自定义布局的组件
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        RelativeLayout returnGroup = (RelativeLayout) viewGroup.findViewById(R.id.return_group);
        TextView titleText = (TextView) viewGroup.findViewById(R.id.common_title);
        titleText.setText(R.string.terminal_emulator);
        //给返回键设置点击事件
        returnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //设置自定义填充布局的ActionBar
        actionBar.setCustomView(viewGroup);
        //关闭其它显示选项（ActionBarCompat默认会开启显示返回键箭头等选项）
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //取消返回键箭头
        actionBar.setDisplayHomeAsUpEnabled(false);
        //取消阴影
        actionBar.setElevation(0);

        mEditText = (EditText) findViewById(R.id.input_text);
        mConfirm = (Button) findViewById(R.id.exec_button);
        mResulttext = (TextView) findViewById(R.id.result_textview);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is turned away here, so the worker's trim and split always
                // yield at least one command word.
                if(mEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(TerminalEmulatorActivity.this, R.string.terminal_input_empty,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button is disabled before this click returns, so a second tap cannot start
                // another thread.
                mExecShellHandle.dispatchMessage(mExecShellHandle.obtainMessage(HANDLE_THREADSTART));
                // Clears the previous run's output before the new run starts posting.
                mResulttext.setText("");
                execShellThread();
            }
        });
    }

    /**
     * 新建线程执行ShellCmd
     */
    private void execShellThread() {
        // Reset so that a run started after an earlier stop is not cut short at once.
        mStopThread = false;
        mExecShellThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String res = "";
                // Kept locally so the finally block destroys the process this thread started.
                Process process = null;
                try {
                    // The command runs as typed, split on whitespace as Runtime.exec splits it; its
                    // errors come through the same stream as its output, so neither pipe can fill
                    // up while the other is read.
                    process = mProcess = new ProcessBuilder(mEditText.getText().toString().trim().split("\\s+"))
                            .redirectErrorStream(true).start();
                    mReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String read = "";
                    //按行读取
                    while (!mStopThread && (read = mReader.readLine()) != null) {
                        // Example: output lines "a" then "b" post "a\n" and then "a\nb\n"; each
                        // new line copies all earlier text into a new string.
                        res = res + read + "\n";
                        mExecShellHandle.obtainMessage(HANDLE_SHOWRESULT, res).sendToTarget();
                    }
                    //读取异常信息 (empty now: the errors came with the output above)
                    mErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (!mStopThread && (read = mErrorReader.readLine()) != null) {
                        res = res + read + "\n";
                        mExecShellHandle.obtainMessage(HANDLE_SHOWRESULT, res).sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A command that cannot start shows why instead of an empty result.
                    mExecShellHandle.obtainMessage(HANDLE_SHOWRESULT, res + e.getMessage() + "\n").sendToTarget();
                } finally {
                    try {
                        // The null checks cover a failure that happens before a reader was
                        // created.
                        if (mReader != null) {
                            mReader.close();
                        }
                        if (mErrorReader != null) {
                            mErrorReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (process != null) {
                        // Destroying the process after the reads means a command stopped early
                        // through mStopThread does not keep running.
                        process.destroy();
                    }
                    mExecShellHandle.obtainMessage(HANDLE_THREADSTOP).sendToTarget();
                }
            }
        });
        mExecShellThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭线程
        mStopThread = true;
        // Ending the command ends the worker's blocked read, so the thread finishes too.
        Process process = mProcess;
        if (process != null) {
            process.destroy();
        }
    }

}
