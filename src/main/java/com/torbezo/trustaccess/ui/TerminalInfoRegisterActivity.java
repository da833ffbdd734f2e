/*
 * Builds a form of terminal registration fields from the list that VSGService provides, and sends
 * the answers on commit. drawView turns each named field into a row tagged with its name: text and
 * textarea fields get a length-limited edit box, select and radio fields a VsgRadioGroup, and
 * checkbox fields a group of check boxes, with options laid out three to a row. On commit,
 * CommitBtnListener walks the same list in the same order, finds each row by its tag, checks
 * required fields and joins the answers into one string for AuthFunction.commitTerminalInfoAuth.
 * Leaving by back or by the title's return area sets the auth state to NEED_LOGIN_AGAIN.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.TerminalRegisterInfo;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.tools.Utils;
import com.torbezo.trustaccess.ui.vsgcustom.VsgRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TerminalInfoRegisterActivity extends AppCompatBaseActivity {

    private final String TAG = TerminalInfoRegisterActivity.class.getSimpleName();
    protected AuthStateManager mStateManager;
    private Button mCommitButton;
    private LinearLayout mFieldContainer;
    /**
     * Field descriptions shared by drawView and the commit listener. Both index it in the same
     * order.
     */
    private ArrayList<TerminalRegisterInfo> mTerminalRegisterInfo;

    /**
     * Answers built as label=encoded pairs joined by ";". Stays null until the first nonempty
     * answer.
     */
    private String mRegisterValue = null;
    /**
     * Scratch value that traversalView fills with the labels of checked boxes, joined by ";".
     */
    private String mCheckboxValue;

    /**
     * Read from the launching intent and passed unchanged to the commit call.
     */
    boolean isLogined=false;

    public final static String TERMINALINFOREGISTERLOGINED = "terminalinforegisterlogined";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Defaults to false when the caller sets no such extra.
        isLogined = intent.getBooleanExtra(TERMINALINFOREGISTERLOGINED, false);

        // The field list is read once here. Both drawView and the commit listener index into this
        // same list, so they stay in step only while it is not swapped out.
        mTerminalRegisterInfo = VSGService.getInstance().getTerminalRegisterInfos();
        mStateManager = AuthStateManager.getStateManager();

        ActionBar actionBar = getSupportActionBar();
        ViewGroup customView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        RelativeLayout return_group=customView.findViewById(R.id.return_group);
        TextView title=customView.findViewById(R.id.common_title);
        title.setText(R.string.terminalregisterinfo);
        // The return area clears the auth error, sets NEED_LOGIN_AGAIN and closes the form without
        // committing.
        return_group.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mStateManager.clearAuthError();
                mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
                finish();
            }
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);
        // The content view must be set before initVariable, because its findViewById calls look in
        // this layout.
        setContentView(R.layout.activity_terminal_info_register);

        initVariable();
    }


    /**
     * Wires the commit button, then builds the rows. The container must be found first because
     * drawView adds to it.
     */
    private void initVariable()
    {
        mCommitButton=findViewById(R.id.commit_button);
        mCommitButton.setOnClickListener(new CommitBtnListener());
        mFieldContainer=findViewById(R.id.register_info_list);
        drawView();
    }


    private class CommitBtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reset at the start of each click. A click that failed validation leaves partial
            // pairs behind, and this keeps the next click from appending to them.
            mRegisterValue = null;
            for(int i=0;i<mTerminalRegisterInfo.size();i++){
                // A field without a name has no row (drawView skips it), so it is skipped here too.
                if(mTerminalRegisterInfo.get(i).getName()==null)
                    continue;
                // Each row is found by the tag that drawView set to the field name. Two fields
                // with the same name resolve to the first matching row.
                View fieldItemLayout=mFieldContainer.findViewWithTag(mTerminalRegisterInfo.get(i).getName());
                // The label holds the field name that drawView set, so the name becomes the key of
                // the pair.
                TextView textViewItem=((TextView)fieldItemLayout.findViewById(R.id.text_label));
                switch (mTerminalRegisterInfo.get(i).getType())
                {
                    case "text":
                    case "textarea":
                        String editTextContent=((EditText)fieldItemLayout.findViewById(R.id.text_edit)).getText().toString();
                        // A field is required only when its flag is exactly "on". The first empty
                        // required field shows a toast naming it and ends the click, so nothing is
                        // committed and the form stays open.
                        if(mTerminalRegisterInfo.get(i).getRequired().equals("on") && editTextContent.isEmpty()) {
                            Toast.makeText(TrustAccessApp.getContext(), textViewItem.getText().toString() + getString(R.string.terminalregisterinfo_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(editTextContent.isEmpty())
                            break;

                        // Example: a first answer "Sales" for the field "Dept" gives "Dept=" plus
                        // Utils.getBase64("Sales"). A later answer is appended after a ";".
                        if(mRegisterValue==null) {
                            mRegisterValue = textViewItem.getText().toString() + "=" + Utils.getBase64(editTextContent);
                        }
                        else {
                            mRegisterValue += ";" + textViewItem.getText().toString() + "=" + Utils.getBase64(editTextContent);
                        }
                        break;
                    case "select":
                    case "radio":
                        VsgRadioGroup vsgRadioGroup=(VsgRadioGroup)fieldItemLayout.findViewById(R.id.radiogroup);
                        // The checked id is the option index that reDrawRadioGroupView assigned.
                        // The button is then looked up inside this group.
                        RadioButton rb_option=(RadioButton)vsgRadioGroup.findViewById(vsgRadioGroup.getCheckedRadioButtonId()) ;
                        if(mTerminalRegisterInfo.get(i).getRequired().equals("on") && ((rb_option==null)||(rb_option.getText()==null) || rb_option.getText().toString().isEmpty())) {
                            Toast.makeText(TrustAccessApp.getContext(), textViewItem.getText().toString() + getString(R.string.terminalregisterinfo_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An optional field with no usable choice adds nothing to the result.
                        if(rb_option==null || rb_option.getText() == null || rb_option.getText().toString().isEmpty())
                            break;
                        if(mRegisterValue==null) {
                            mRegisterValue = textViewItem.getText().toString() + "=" + Utils.getBase64(rb_option.getText().toString());
                        }
                        else {
                            mRegisterValue += ";" + textViewItem.getText().toString() + "=" + Utils.getBase64(rb_option.getText().toString());
                        }
                        break;
                    case "checkbox":
                        LinearLayout checkboxGroup=(LinearLayout)fieldItemLayout.findViewById(R.id.checkboxgroup);
                        // Cleared before each checkbox field so that labels from an earlier
                        // checkbox field do not carry over.
                        mCheckboxValue=null;
                        // Example: with "A" and "C" checked out of "A;B;C", mCheckboxValue becomes
                        // "A;C", and that whole string is encoded as one value.
                        traversalView(checkboxGroup);
                        if(mTerminalRegisterInfo.get(i).getRequired().equals("on") && mCheckboxValue == null) {
                            Toast.makeText(TrustAccessApp.getContext(), textViewItem.getText().toString() + getString(R.string.terminalregisterinfo_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(mCheckboxValue==null)
                            break;
                        if(mRegisterValue==null) {
                            mRegisterValue = textViewItem.getText().toString() + "=" + Utils.getBase64(mCheckboxValue);
                        }
                        else {
                            mRegisterValue += ";" + textViewItem.getText().toString() + "=" + Utils.getBase64(mCheckboxValue);
                        }
                        break;
                    // An unknown type ends the click with nothing committed. drawView also stops
                    // at such a type, so no row exists for it.
                    default:
                        return;
                }

            }
            // When no field produced an answer, mRegisterValue is still null and null is passed.
            // The form closes after handing over.
            AuthFunction.commitTerminalInfoAuth(mRegisterValue,isLogined);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the return area, this runs the default back handling first and then sets the
        // state.
        super.onBackPressed();
        mStateManager.clearAuthError();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    /**
     * Walks the tree depth first and appends the text of each checked box in layout order. Rows
     * set to GONE are still visited, so a checked option hidden behind the more toggle still
     * counts.
     */
    private void traversalView(ViewGroup layout) {
        int childs = layout.getChildCount();
        for (int i = 0; i < childs; i++) {
            View childView = layout.getChildAt(i);
            if (childView instanceof ViewGroup) {
                traversalView((ViewGroup)childView);
            } else if (childView instanceof CheckBox) {
                CheckBox checkBox=(CheckBox) childView;
                if(checkBox.isChecked()){
                    if(mCheckboxValue==null)
                        mCheckboxValue=checkBox.getText().toString();
                    else
                        mCheckboxValue =mCheckboxValue+";"+checkBox.getText().toString();
                }
            }

        }
    }

    // Rows after the first two are shown or hidden
    private void showOrHideMoreInfo(View radioGroup, boolean isShow){
        // Index 0 and 1 stay visible. With three options per row, that keeps the first six options
        // showing, which matches the "more than 6" test in drawView.
        LinearLayout layout=(LinearLayout)radioGroup;
        // The children are the rows that the reDraw methods added, one row for each three options.
        int childCount=layout.getChildCount();
        for(int i=2;i<childCount;i++)
        {
            View childView=layout.getChildAt(i);
            if(isShow)
                childView.setVisibility(View.VISIBLE);
            else
                childView.setVisibility(View.GONE);

        }
    }

    private void drawView(){
        // Clearing first keeps a repeated call from adding a second copy of every row.
        mFieldContainer.removeAllViews();
        for(int i=0;i<mTerminalRegisterInfo.size();i++){
            View fieldItemLayout;
            String name = mTerminalRegisterInfo.get(i).getName();
            // The input count becomes the length limit of the edit box for text and textarea rows.
            int maxInput=mTerminalRegisterInfo.get(i).getInputCount();
            String required=mTerminalRegisterInfo.get(i).getRequired();
            // A field without a name is skipped entirely. It gets no row, and the commit skips it
            // as well.
            if(name==null)
                continue;
            switch (mTerminalRegisterInfo.get(i).getType())
            {
                case "text":
                    fieldItemLayout=View.inflate(this, R.layout.terminal_register_text_type, null);
                    TextView textView_text=fieldItemLayout.findViewById(R.id.text_label);
                    if(textView_text!=null)
                        textView_text.setText(name);
                    ImageView imageView_text=fieldItemLayout.findViewById(R.id.required);
                    if(imageView_text!=null && required.equals("on"))
                        imageView_text.setVisibility(View.VISIBLE);
                    EditText editText=fieldItemLayout.findViewById(R.id.text_edit);
                    // The LengthFilter stops any input beyond maxInput characters.
                    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxInput)});
                    break;
                case "textarea":
                    fieldItemLayout=View.inflate(this, R.layout.terminal_register_textarea_type, null);
                    TextView textView_textarea=fieldItemLayout.findViewById(R.id.text_label);
                    if(textView_textarea!=null)
                        textView_textarea.setText(name);
                    ImageView imageView_textarea=fieldItemLayout.findViewById(R.id.required);
                    if(imageView_textarea!=null && required.equals("on"))
                        imageView_textarea.setVisibility(View.VISIBLE);
                    EditText editTextArea=fieldItemLayout.findViewById(R.id.text_edit);
                    editTextArea.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxInput)});
                    break;
                case "select":
                case "radio":
                    fieldItemLayout=View.inflate(this, R.layout.terminal_register_radio_type, null);
                    RelativeLayout layouttext=fieldItemLayout.findViewById(R.id.textLableGroup);
                    TextView textView_radio=fieldItemLayout.findViewById(R.id.text_label);
                    if(textView_radio!=null)
                        textView_radio.setText(name);
                    ImageView imageView_radio=fieldItemLayout.findViewById(R.id.required);
                    if(imageView_radio!=null && required.equals("on"))
                        imageView_radio.setVisibility(View.VISIBLE);
                    final VsgRadioGroup vsgRadioGroup=(VsgRadioGroup)fieldItemLayout.findViewById(R.id.radiogroup);
                    // Options are split on ";". Example: "A;B;C;D;E;F;G" gives 7 options in 3
                    // rows, so the more toggle shows and the third row starts hidden.
                    List<String>tmpList=Arrays.asList(mTerminalRegisterInfo.get(i).getValue().split(";"));
                    reDrawRadioGroupView(vsgRadioGroup,tmpList);
                    final CheckBox radiomore=fieldItemLayout.findViewById(R.id.more);
                    // Exactly six options fill two rows completely, so no toggle is shown.
                    if(tmpList.size()>6)
                    {
                        radiomore.setVisibility(View.VISIBLE);
                        showOrHideMoreInfo(vsgRadioGroup,false);
                    }
                    else
                        radiomore.setVisibility(View.GONE);
                    // Tapping the label area flips the hidden rows and sets the more checkbox by
                    // hand, because this click does not toggle the checkbox itself.
                    layouttext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOrHideMoreInfo(vsgRadioGroup, !radiomore.isChecked());
                            if (radiomore.isChecked()) {
                                radiomore.setChecked(false);
                                radiomore.setBackgroundResource(R.drawable.terminal_registerinfo_more_down);
                            } else {
                                radiomore.setChecked(true);
                                radiomore.setBackgroundResource(R.drawable.terminal_registerinfo_more_up);
                            }
                        }
                    });
                    radiomore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The CheckBox has already toggled itself when onClick runs, so
                            // isChecked is the new state: checked shows every row.
                            showOrHideMoreInfo(vsgRadioGroup,radiomore.isChecked());
                            if(radiomore.isChecked())
                                radiomore.setBackgroundResource(R.drawable.terminal_registerinfo_more_up);
                            else
                                radiomore.setBackgroundResource(R.drawable.terminal_registerinfo_more_down);
                        }
                    });
                    break;
                case "checkbox":
                    fieldItemLayout=View.inflate(this, R.layout.terminal_register_checkbox_type, null);
                    RelativeLayout checkBoxLayout=fieldItemLayout.findViewById(R.id.textLableGroup);
                    TextView textView_checkbox=fieldItemLayout.findViewById(R.id.text_label);
                    if(textView_checkbox!=null)
                        textView_checkbox.setText(name);
                    ImageView imageView_checkbox=fieldItemLayout.findViewById(R.id.required);
                    if(imageView_checkbox!=null && required.equals("on"))
                        imageView_checkbox.setVisibility(View.VISIBLE);
                    LinearLayout checkboxgroup=(LinearLayout)fieldItemLayout.findViewById(R.id.checkboxgroup);
                    List<String>tmpListForCheckbox=Arrays.asList(mTerminalRegisterInfo.get(i).getValue().split(";"));
                    reDrawCheckboxGroupView(checkboxgroup,tmpListForCheckbox);
                    final CheckBox checkboxmore=fieldItemLayout.findViewById(R.id.more);
                    // Same threshold as the radio case: more than six options means more than two
                    // rows.
                    if(tmpListForCheckbox.size()>6)
                    {
                        checkboxmore.setVisibility(View.VISIBLE);
                        showOrHideMoreInfo(checkboxgroup,false);
                    }
                    else
                        checkboxmore.setVisibility(View.GONE);
                    checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOrHideMoreInfo(checkboxgroup,!checkboxmore.isChecked());
                            if(checkboxmore.isChecked())
                            {
                                checkboxmore.setChecked(false);
                                checkboxmore.setBackgroundResource(R.drawable.terminal_registerinfo_more_down);
                            }
                            else
                            {
                                checkboxmore.setChecked(true);
                                checkboxmore.setBackgroundResource(R.drawable.terminal_registerinfo_more_up);
                            }
                        }
                    });
                    checkboxmore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOrHideMoreInfo(checkboxgroup,checkboxmore.isChecked());
                            if(checkboxmore.isChecked())
                                checkboxmore.setBackgroundResource(R.drawable.terminal_registerinfo_more_up);
                            else
                                checkboxmore.setBackgroundResource(R.drawable.terminal_registerinfo_more_down);
                        }
                    });
                    break;
                default:
                    // Stops the whole loop, so fields after an unknown type get no row either. The
                    // commit stops at the same field.
                    return;
            }
            // The tag is the key that the commit listener's findViewWithTag looks for.
            fieldItemLayout.setTag(name);
            mFieldContainer.addView(fieldItemLayout);
            // A divider follows every row.
            View splitLine=View.inflate(this, R.layout.terminal_register_itemdevide, null);
            mFieldContainer.addView(splitLine);
        }
    }

    /**
     * Lays the options out three to an inflated row and adds each row to the group in order.
     */
    private void reDrawRadioGroupView(final VsgRadioGroup vsgRadioGroup, List<String> tmpList)
    {
        View radioButtonView;
        ViewGroup.LayoutParams layoutParams;
        // One params object is shared by every row.
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int size=tmpList.size();
        for(int i=0;i<size;i+=3)
        {
            radioButtonView=View.inflate(this,R.layout.terminal_register_radiobutton,null);
            final RadioButton radioButton1=(RadioButton) radioButtonView.findViewById(R.id.radio1);
            final RadioButton radioButton2=(RadioButton) radioButtonView.findViewById(R.id.radio2);
            final RadioButton radioButton3=(RadioButton) radioButtonView.findViewById(R.id.radio3);
            // The first button of a row is always shown. The second and third are set up only when
            // their option exists, and otherwise are left as inflated.
            radioButton1.setVisibility(View.VISIBLE);
            radioButton1.setText(tmpList.get(i));
            // The id is the option's index in the list, so ids run from 0 to size-1 and are unique
            // within the group. Example: the option at index 4 is the second button of the second
            // row and gets id 4.
            radioButton1.setId(i);
            // Gaining focus flips the checked state, so moving focus onto an option toggles it
            // without a click.
            radioButton1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        if (radioButton1.isChecked()) {
                            radioButton1.setChecked(false);
                        } else {
                            radioButton1.setChecked(true);
                        }
                    }
                }
            });
            if(i+1<size)
            {
                radioButton2.setVisibility(View.VISIBLE);
                radioButton2.setText(tmpList.get(i+1));
                radioButton2.setId(i+1);
                radioButton2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            if (radioButton2.isChecked()) {
                                radioButton2.setChecked(false);
                            } else {
                                radioButton2.setChecked(true);
                            }
                        }
                    }
                });
                // The third slot is only reached when the second exists, because options fill the
                // slots in order.
                if(i+2<size)
                {
                    radioButton3.setVisibility(View.VISIBLE);
                    radioButton3.setText(tmpList.get(i+2));
                    radioButton3.setId(i+2);
                    radioButton3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus) {
                                if (radioButton3.isChecked()) {
                                    radioButton3.setChecked(false);
                                } else {
                                    radioButton3.setChecked(true);
                                }
                            }
                        }
                    });
                }
            }
            vsgRadioGroup.addView(radioButtonView,layoutParams);
        }
    }

    /**
     * Same three-per-row layout as the radio version, but with check boxes, so any number can be
     * checked. traversalView reads them back.
     */
    private void reDrawCheckboxGroupView(final LinearLayout checkboxGroup, List<String> tmpList)
    {
        View checkboxButtonView;
        ViewGroup.LayoutParams layoutParams;
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int size=tmpList.size();
        for(int i=0;i<size;i+=3)
        {
            checkboxButtonView=View.inflate(this,R.layout.terminal_register_checkbox,null);
            final CheckBox checkBox1=(CheckBox) checkboxButtonView.findViewById(R.id.checkbox1);
            final CheckBox checkBox2=(CheckBox) checkboxButtonView.findViewById(R.id.checkbox2);
            final CheckBox checkBox3=(CheckBox) checkboxButtonView.findViewById(R.id.checkbox3);
            checkBox1.setVisibility(View.VISIBLE);
            checkBox1.setText(tmpList.get(i));
            // Ids are list indexes here too. The commit reads check boxes by walking the tree, not
            // by id.
            checkBox1.setId(i);
            checkBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        if (checkBox1.isChecked()) {
                            checkBox1.setChecked(false);
                        } else {
                            checkBox1.setChecked(true);
                        }
                    }
                }
            });
            if(i+1<size)
            {
                checkBox2.setVisibility(View.VISIBLE);
                checkBox2.setText(tmpList.get(i+1));
                checkBox2.setId(i+1);
                checkBox2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            if (checkBox2.isChecked()) {
                                checkBox2.setChecked(false);
                            } else {
                                checkBox2.setChecked(true);
                            }
                        }
                    }
                });
                if(i+2<size)
                {
                    checkBox3.setVisibility(View.VISIBLE);
                    checkBox3.setText(tmpList.get(i+2));
                    checkBox3.setId(i+2);
                    checkBox3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus) {
                                if (checkBox3.isChecked()) {
                                    checkBox3.setChecked(false);
                                } else {
                                    checkBox3.setChecked(true);
                                }
                            }
                        }
                    });
                }
            }
            // Each row is added in order, so traversalView sees the options in list order.
            checkboxGroup.addView(checkboxButtonView,layoutParams);
        }
    }

}
