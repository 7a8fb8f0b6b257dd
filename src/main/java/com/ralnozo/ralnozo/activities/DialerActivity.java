/*
 * A phone-number keypad screen that returns a typed or contact-picked number to its caller. Each
 * keypad button injects a key event into the number field, which formats the text, and plays a
 * short DTMF tone while the ringer is in normal mode. Overlapping tones are tracked by
 * mToneCounter with delayed mToneStopper posts on mHandler, so the tone stops only once the last
 * press has had its full delay. The call button strips separators and finishes with RESULT_OK and
 * the number under PHONE_NUMBER; the contacts button opens the phone picker, and onActivityResult
 * copies the chosen number into the field.
 */
package com.ralnozo.ralnozo.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralnozo.ralnozo.R;

public class DialerActivity extends BaseMenuJobActivity implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Result extra key that carries the number with separators stripped.
     */
    public  static final String PHONE_NUMBER    = "phone_number";
    /**
     * Request code for the contact pick; onActivityResult reacts to no other code.
     */
    private static final int    SELECT_CONTACT  = 0x100;
    
    private ToneGenerator mToneGenerator;
    private EditText mPhoneNumber;
    private ImageButton mBackButton;
    private ImageButton mContactsButton;
    private ImageButton mDialButton;
    
    /**
     * Count of tone stops still pending; a stop silences the generator only when it brings this
     * count back to zero.
     */
    private int mToneCounter = 0;
    private Handler mHandler;
    private Runnable mToneStopper = new Runnable()
    {
    	public void run()
    	{
    		// Two presses 50 ms apart raise the count to 2. The first stop at 100 ms leaves 1 and
    		// the tone keeps playing; the second at 150 ms reaches 0 and stops it. Resetting to 0
    		// keeps the count from going negative.
    		mToneCounter--;
    		if(mToneCounter <= 0)
    		{
	    		mToneGenerator.stopTone();
	    		mToneCounter = 0;
    		}
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialer);
        initControls();
        
        mNewJobButton.setBackgroundResource(R.drawable.button_dictate_selected);
        
        // Tones play on the music stream at volume 3 on the generator's 0 to 100 scale.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 3);
        mHandler = new Handler();

    }
    
    @Override
    protected void initControls()
    {
        super.initControls();
        
        // initButton ignores its third argument and uses the second as the view's tag. The 0 key's
        // distinct string tag is what onLongClick checks to insert a plus sign.
        initButton(R.id.dialer_button_0, R.string.dialer_button_0, R.string.blank_button_text);
        initButton(R.id.dialer_button_1, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_2, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_3, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_4, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_5, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_6, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_7, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_8, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_9, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_asteriks, R.string.blank_button_text, R.string.blank_button_text);
        initButton(R.id.dialer_button_sharp, R.string.blank_button_text, R.string.blank_button_text);
        
        // The formatting watcher rewrites the text as digits are entered, which is why the call
        // button strips separators before returning the number.
        mPhoneNumber = (EditText)findViewById(R.id.dialer_number);
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        mBackButton = (ImageButton)findViewById(R.id.dialer_button_back);
        mBackButton.setOnClickListener(this);
        mBackButton.setOnLongClickListener(this);
        // Non-digit buttons are tagged with their own view id, so the second switch in onClick can
        // dispatch them by tag.
        mBackButton.setTag(R.id.dialer_button_back);
        
        mContactsButton = (ImageButton)findViewById(R.id.contacts);
        mContactsButton.setOnClickListener(this);
        mContactsButton.setTag(R.id.contacts);
        
        mDialButton = (ImageButton)findViewById(R.id.dialer_button_call);
        mDialButton.setOnClickListener(this);
        mDialButton.setTag(R.id.dialer_button_call);
    }
    
    private void initButton(int buttonId, int messageText1, int messageText2)
    {
        View v = findViewById(buttonId);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        // Every view set up here needs an Integer tag, because onClick and onLongClick unbox it
        // without a check.
        v.setTag(messageText1);
    }
    
    public void onClick(View v)
    {
    	int id = v.getId();
    	// Digit buttons are matched by view id in the first switch, and the back, contacts and
    	// call buttons by tag in the second; each click runs through both switches.
    	int tag = (Integer)v.getTag();
    	
    	KeyEvent e;
        switch(id)
        {
	        case R.id.dialer_button_1:
	        	// Sending a key event rather than editing the text directly inserts at the cursor
	        	// and goes through the field's normal key handling.
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_1);
	        	break;
	        case R.id.dialer_button_2:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_2);
	        	break;
	        case R.id.dialer_button_3:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_3);
	        	break;
	        case R.id.dialer_button_4:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_4);
	        	break;
	        case R.id.dialer_button_5:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_5);
	        	break;
	        case R.id.dialer_button_6:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_6);
	        	break;
	        case R.id.dialer_button_7:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_7);
	        	break;
	        case R.id.dialer_button_8:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_8);
	        	break;
	        case R.id.dialer_button_9:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_9);
	        	break;
	        case R.id.dialer_button_asteriks:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_S);
	        	break;
	        case R.id.dialer_button_0:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_0);
	        	break;
	        case R.id.dialer_button_sharp:
	        	e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND);
	        	mPhoneNumber.dispatchKeyEvent(e);
	        	playTone(ToneGenerator.TONE_DTMF_P);
	        	break;
	        default:
	        	break;
        }

    	switch(tag)        
        {
        	case R.id.contacts:
				Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
				startActivityForResult(intent, SELECT_CONTACT);
				break;
        	case R.id.dialer_button_call:
        		// Empty input after stripping leaves the screen open; for example, "(555)
        		// 123-4567" is returned as 5551234567.
        		String s = mPhoneNumber.getText().toString();
        		s = PhoneNumberUtils.stripSeparators(s);
        		if (s.length() > 0)
        		{
		            Intent data = new Intent();
		            data.putExtra(DialerActivity.PHONE_NUMBER, s);
		            setResult(RESULT_OK, data);
		            finish();
        		}
        		break;
        	case R.id.dialer_button_back:
        		// A click on back sends DEL, removing the character before the cursor; a long
        		// press on it clears the whole field instead.
        		e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        		mPhoneNumber.dispatchKeyEvent(e);
        		break;
        }
    }
    
    private void playTone(int digit)
    {
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// Tones are skipped in silent and vibrate modes, but the digit is still entered.
    	if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
    	{
    		mToneGenerator.startTone(digit);
    		scheduleToneStop();
    	}
    }
    
	public boolean onLongClick(View view)
	{
        // The tag tells which button was held: the 0 key's string tag inserts '+', and the back
        // button's id tag clears the field.
        int numberId = (Integer)view.getTag();
        
        boolean status = true;
        
        if(numberId == R.string.dialer_button_0)
        {
        	KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS);
            mPhoneNumber.dispatchKeyEvent(keyEvent);
        }
        else if(numberId == R.id.dialer_button_back)
        {
            mPhoneNumber.setText("");
        }
        else
        {
        	// Returning false for other buttons leaves the long press unconsumed, so the normal
        	// click still follows when the button is released.
        	status = false;
        }
        
        return status;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(requestCode == SELECT_CONTACT)
        {
            if (resultCode == RESULT_OK)
            {
                Uri selectedContact = data.getData();
                if(selectedContact != null)
                {
                    // Only a successful pick with a non-null URI reaches here; a null number from
                    // getNumberFromUri leaves the field empty.
                    mPhoneNumber.setText(getNumberFromUri(selectedContact));
                }
            }
        }
    }
    
    private String getNumberFromUri(Uri contactUri)
    {
        String number = null;
        
        if (contactUri != null)
        {
	        // Reads the first row of the picked phone entry. A null or empty cursor leaves the
	        // result null, a missing number column throws, and the cursor is closed whenever it is
	        // non-null.
	        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
	        if (cursor != null && cursor.getCount() > 0)
	        {
	            cursor.moveToFirst();
	            int columnIndex = cursor.getColumnIndexOrThrow(Contacts.Phones.NUMBER);
	            number = cursor.getString(columnIndex);
	        }
	        if (cursor != null) {
	            cursor.close();
	        }
        }
        
        return number;
    }
    
    @Override
    protected void onDestroy()
    {
    	// Releases the tone generator's native resources before the base class teardown.
    	mToneGenerator.release();
    	super.onDestroy();
    }
    
    /**
     * Schedules the stop 100 ms out and counts it.
     */
    private void scheduleToneStop()
    {
    	mToneCounter++;
    	mHandler.postDelayed(mToneStopper, 100);
    }

}
