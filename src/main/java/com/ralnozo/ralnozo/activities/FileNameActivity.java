/*
 * The final step before submission: the user can give the job a custom file name and, for jobs
 * without photos, pick a send-to destination, and then SubmitActivity starts. The job and login
 * credentials come from the launch intent on first start or from the saved bundle after
 * recreation, and onCreate copies them into mSubmitIntent. The send-to list is parsed from a
 * string extra into mSendToList, which backs the spinner. onClick adds the spinner selection and
 * the file name to the same intent, starts it, and finishes.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.network.SendToListFetcher;

public class FileNameActivity extends BaseMenuJobActivity implements View.OnClickListener
{
    public static final String  SENDTO_KEY = "sendto";
    
    private EditText mFileName = null;
    private TextView mCustomFileNameHeader;
    private Intent mSubmitIntent = null;
    private Spinner mSendToSpinner = null;
    private TextView mSendToListPrompt = null;
	private SendToListFetcher.SendToItem[] mSendToList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_name);
        // No code in this class sets another result, so this is the code that a caller which
        // started the activity for a result receives, whether the user submits or leaves.
        setResult(7);
        initControls();
        mCustomFileNameHeader = (TextView)findViewById(R.id.custom_filename_header);
        FileNameActivity.this.scaleFontSizeFor(mCustomFileNameHeader);
        mFileName = (EditText)findViewById(R.id.file_name);
        FileNameInputFilter.addFilenameFilter(
        		mFileName, 
        		mCustomFileNameHeader, 
        		R.string.custom_filename_max_message, 
        		R.string.custom_filename);
        Button button = (Button) findViewById(R.id.submit);
        button.setOnClickListener(this);
        
        mSendToListPrompt = (TextView) findViewById(R.id.sendtolist_prompt);        
        mSendToSpinner = (Spinner) findViewById(R.id.sendtolist);        

        String passName = getString(R.string.password_key);
        String loginName = getString(R.string.login_key);
        String pass;
        String login;
        
        mSubmitIntent = new Intent(this, SubmitActivity.class);
        if(savedInstanceState == null)
        {
            getJobFromBundle(getIntent().getExtras());
            pass = getIntent().getStringExtra(passName);
            login = getIntent().getStringExtra(loginName);
        }
        else
        {
            getJobFromBundle(savedInstanceState);
            pass = savedInstanceState.getString(passName);
            login = savedInstanceState.getString(loginName);
        }
        initSendToSpinner();
        // A custom name is prefilled with the cursor at its end; otherwise the field starts empty
        // and the keyboard is raised for it.
        if (job.nameIsCustom)
        {
        	mFileName.setText(job.name);
        	mFileName.setSelection(mFileName.getText().length());
        }
        else
        {
        	popupKeyboardForTextField(mFileName);
        }
        // Credentials are forwarded unchanged, including nulls when the extras were absent.
        mSubmitIntent.putExtra(passName, pass);
        mSubmitIntent.putExtra(loginName, login);
        putJob(mSubmitIntent);
    }
    
    private void initSendToSpinner() 
    {
		String sendToListString = getIntent().getStringExtra(SENDTO_KEY);
		// The send-to list is hidden when there is no list or the job has photos. Photo jobs that
		// do have a list get a notice that they go to RalnoZo.
		if (sendToListString == null || sendToListString.length() == 0 || (job.photos != null && job.photos.size() > 0))
		{
			mSendToListPrompt.setVisibility(Spinner.INVISIBLE);
			mSendToSpinner.setVisibility(Spinner.INVISIBLE);

			if (sendToListString != null && sendToListString.length() > 0 && (job.photos != null && job.photos.size() > 0))
	         {
	         	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         	builder.setMessage(R.string.picture_job_to_ralnozo);
	         	builder.setIcon(android.R.drawable.ic_dialog_alert);
	         	builder.setPositiveButton(R.string.ok, null);
	         	builder.show();
	         }
		}
		else
		{
			// mSendToList is assigned only on this branch and stays null while the spinner is
			// hidden, which is how onClick knows to skip the destination.
			mSendToList = SendToListFetcher.parseString(sendToListString);
			SendToListFetcher.SendToItem.Adapter adapter = new SendToListFetcher.SendToItem.Adapter(this, mSendToList);
			mSendToSpinner.setAdapter(adapter);
			mSendToSpinner.setVisibility(Spinner.VISIBLE);
			mSendToListPrompt.setVisibility(TextView.VISIBLE);
			
			int defPos = 0;
			// Selects the first entry flagged as default, or entry 0 if none is flagged; passing
			// false skips the selection animation.
			for(int i = 0; i < mSendToList.length; i++)
			{
				if (mSendToList[i].isDefault)
				{
					defPos = i;
					break;
				}
			}
			mSendToSpinner.setSelection(defPos, false);
			
		}
	}

	public void onClick(View v) 
    {
    	switch(v.getId())
    	{
    	case R.id.submit:
    		String s = mFileName.getText().toString();
    		// Only a non-empty name is added to the intent, under a key read from a string
    		// resource.
    		if(s != null && s.length() > 0)
             {
	             String fileName = getString(R.string.file_name_key);
	             mSubmitIntent.putExtra(fileName, s);
             }

    		if (mSendToList != null && mSendToList.length > 0)
    		{
    			// The selected item id is used as the index into mSendToList, falling back to the
    			// first entry when nothing is selected.
    			long position = mSendToSpinner.getSelectedItemId();
    			if (position == AdapterView.INVALID_ROW_ID)
    			{
    				position = 0;
    			}
    			SendToListFetcher.SendToItem item = mSendToList[(int)position];
    			
        		// An entry with a null or empty id adds no destination extra.
        		if (item.id != null && item.id.length() > 0)
        		{
        			mSubmitIntent.putExtra(SENDTO_KEY, item.id);
        		}
        		
    		}
             // This screen finishes after handing off, so going back from SubmitActivity does not
             // return here.
             startActivity(mSubmitIntent);
             finish();
             break;
    	}
    }
}
