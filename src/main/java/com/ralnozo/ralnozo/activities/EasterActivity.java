package com.ralnozo.ralnozo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.utils.NetworkUtils;

/**
 * Views and changes the server address held by NetworkUtils. Every button starts AboutActivity,
 * and this activity is not finished.
 */
public class EasterActivity extends Activity implements View.OnClickListener{

    protected Button saveButton;
    protected Button restoreButton;
    protected Button cancelButton;
    protected EditText edit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.easter_egg);

        //sets up an edit text box with the current
        //server address
        edit = (EditText) findViewById(R.id.editText);
        edit.setText(NetworkUtils.getServer());
        // Puts the caret at the end of the prefilled address.
        edit.setSelection(edit.getText().length());

        saveButton = (Button) findViewById(R.id.save_button_easter);
        saveButton.setOnClickListener(this);

        restoreButton = (Button) findViewById(R.id.restore_button_easter);
        restoreButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.cancel_button_easter);
        cancelButton.setOnClickListener(this);
    }

    //do this when a button is pressed
    public void onClick(View v)
    {

        if (v == saveButton)
        {
            saveConfig();
        }
        else if (v == restoreButton)
        {
            restoreConfig();
        }
        else if (v == cancelButton)
        {
            cancel();
        }

    }

    //reopens About Activity without changes
    protected void cancel()
    {
        Log.d("CANCEL", "pressed cancel");

        //go back to About Activity
        Intent intent = new Intent(this, AboutActivity.class);

        startActivity(intent);

    }

    //restore default address and reopen About Activity
    protected void restoreConfig()
    {

        Log.d("RESTORE", "pressed restore");

        NetworkUtils.restoreServer();

        //go back to About Activity
        Intent intent = new Intent(this, AboutActivity.class);

        startActivity(intent);

    }

    //saves the text box as new config and reopen About Activity
    protected void saveConfig()
    {
        Log.d("SAVE", "pressed save");

        Log.d(edit.getText().toString(), "<--- contents of editText box");

        // The text is stored exactly as typed, with no trimming or checks.
        NetworkUtils.setServer(edit.getText().toString());

        //go back to About Activity
        Intent intent = new Intent(this, AboutActivity.class);

        startActivity(intent);

    }

}
