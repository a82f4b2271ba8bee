/*
 * Activity that edits a song's details. It reads title, composer, style, key, comment, rotation,
 * contrast and an optional thumbnail from the starting intent's extras. With a thumbnail, the user
 * can turn the preview in 90-degree steps and change its contrast with a slider; the preview is
 * redrawn through Image.mono when a drag stops. On finish, every field plus the passed-through
 * edit flag, list id and song id go back to the caller as a RESULT_OK intent.
 */
package com.calrania.fakebook.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrania.fakebook.android.utils.Image;

public class EditInfo extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Extra keys shared by the caller's intent and the result intent built in finish.
	 */
	public static final String EDIT_LIST = "edit_list";
	public static final String LIST_ID = "list_id";
	public static final String SONG_ID = "song_id";
	public static final String SONG_TITLE = "song_title";
	public static final String COMPOSER_FIRST = "composer_first";
	public static final String COMPOSER_LAST = "composer_last";
	public static final String STYLE = "style";
	public static final String KEY = "key";
	public static final String SONG_COMMENT = "song_comment";
	public static final String THUMBNAIL = "thumbnail";
	public static final String CONTRAST = "contrast";
	public static final String ROTATION = "rotation";
	
	public static final int THUMBNAIL_SIZE = 360;
	
	private EditText mSongTitleText;
	private EditText mComposerFirstText;
	private EditText mComposerLastText;
	private EditText mStyleText;
	private EditText mSongCommentText;
	private Spinner mKey;
	
	private ImageView mThumbnail;
	private Bitmap mThumbnailBitmap;
	
	/**
	 * Copied unchanged from the extras into the result so the caller can tell which list and song
	 * the edits belong to.
	 */
	private boolean mEditList = false;
	private long mListId = 0;
	private long mSongId = 0;
	/**
	 * Degrees; onClick adds 90 modulo 360, so 270 becomes 0.
	 */
	private int mRotation = 0;
	/**
	 * Contrast factor; slider progress p maps to p / 50, so progress 100 gives 2.0.
	 */
	private float mContrast = 0;
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSongTitleText = findViewById(R.id.song_title);
		mComposerFirstText = findViewById(R.id.composer_first);
		mComposerLastText = findViewById(R.id.composer_last);
		mStyleText = findViewById(R.id.style);
		mKey = findViewById(R.id.key);
		mSongCommentText = findViewById(R.id.song_comment);
		
		mThumbnail = findViewById(R.id.thumbnail);
		TextView rotateText = findViewById(R.id.rotate_text);
		ImageButton rotateRight = findViewById(R.id.rotate_right);
		TextView contrastText = findViewById(R.id.contrast_text);
		SeekBar contrastSlider = findViewById(R.id.contrast_slider);
		
		// Without extras every field keeps its default and the rotate and contrast controls keep
		// their layout visibility.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mEditList = extras.getBoolean(EDIT_LIST);
			mListId = extras.getLong(LIST_ID);
			mSongId = extras.getLong(SONG_ID);
			mRotation = extras.getInt(ROTATION);
			mContrast = extras.getFloat(CONTRAST);
			mSongTitleText.setText(extras.getString(SONG_TITLE));
			mComposerFirstText.setText(extras.getString(COMPOSER_FIRST));
			mComposerLastText.setText(extras.getString(COMPOSER_LAST));
			mStyleText.setText(extras.getString(STYLE));
			setValue(mKey, extras.getString(KEY));
			mSongCommentText.setText(extras.getString(SONG_COMMENT));
			
			// The rotate and contrast controls are shown and enabled only when a thumbnail was
			// passed; otherwise they are hidden and disabled, so a missing image can't be turned
			// or recoloured.
			if(extras.getParcelable(THUMBNAIL) != null){
				mThumbnailBitmap = extras.getParcelable(THUMBNAIL);
				// The preview shows the mono-converted image at the incoming contrast, not the raw
				// bitmap.
				mThumbnail.setImageBitmap(Image.mono(mThumbnailBitmap, mContrast));
				rotateText.setVisibility(View.VISIBLE);
				rotateRight.setEnabled(true);
				rotateRight.setVisibility(View.VISIBLE);
				// Animating from 0 to the stored angle restores the saved orientation when the
				// screen opens.
				rotateThumbnail(0, mRotation);
				contrastText.setVisibility(View.VISIBLE);
				contrastSlider.setEnabled(true);
				contrastSlider.setVisibility(View.VISIBLE);
				// Inverse of the p / 50 mapping: contrast 1.5 gives progress 75, and the int cast
				// drops any fraction.
				contrastSlider.setProgress((int)(mContrast * 50));
			}else{
				rotateText.setVisibility(View.INVISIBLE);
				rotateRight.setEnabled(false);
				rotateRight.setVisibility(View.INVISIBLE);
				contrastText.setVisibility(View.INVISIBLE);
				contrastSlider.setEnabled(false);
				contrastSlider.setVisibility(View.INVISIBLE);
			}
		}
		rotateRight.setOnClickListener(this);
		contrastSlider.setOnSeekBarChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v){
		// The listener is only set on the rotate button. The animation runs from the old angle to
		// the new one, so going from 270 to 0 it swings back through 180 and 90.
		int before = mRotation;
		mRotation = (mRotation + 90) % 360;
		rotateThumbnail(before, mRotation);
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only stores the value; the preview is redrawn once in onStopTrackingTouch, so the mono
		// conversion runs once per drag rather than on every tick.
		mContrast = progress / 50f;
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		mThumbnail.setImageBitmap(Image.mono(mThumbnailBitmap, mContrast));
	}

	/**
	 * Rotate thumbnail.
	 *
	 * @param before previous rotation
	 * @param after current rotation
	 */
	private void rotateThumbnail(int before, int after) {
		// Pivots on the view's centre. fillAfter keeps the final angle after the 500 ms run. Only
		// the drawing of the view is turned; the angle itself goes back to the caller in the
		// result.
		RotateAnimation rotate = new RotateAnimation(before, after, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setDuration(500);
		rotate.setFillAfter(true);
		mThumbnail.startAnimation(rotate);
	}

	/**
	 * This method fills the Spinner <code>spinner</code> with the keys and selects <code>value</code>.
	 *
	 * @param spinner {@link Spinner}
	 * @param value the value to put in the Spinner.
	 */
	private void setValue(Spinner spinner, String value){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.keys, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The loop doesn't stop at a match, so with duplicate entries the last one wins. A null
		// value leaves the spinner's default selection.
		for(int i = 0; i < adapter.getCount(); i++){
			if(value != null && value.contentEquals(adapter.getItem(i)))
				spinner.setSelection(i);
		}
	}

	/**
	 * This method extracts a key from a {@link Spinner}.
	 *
	 * @param spinner {@link Spinner}
	 * @return the extracted key as a {@link String}
	 */
	private String getValue(Spinner spinner){
		String key = spinner.getSelectedItem().toString();
		// A blank or whitespace-only selection yields null, so the caller receives no key.
		return TextUtils.isEmpty(key) || key.matches("\\s*") ? null : key;
	}

    /* (non-Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // The up arrow calls finish, which is overridden below, so edits are returned rather than
	    // dropped.
	    switch(item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked
	        EditInfo.this.finish();
	        break;
	    }
        return super.onOptionsItemSelected(item);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish(){
		// Every call to finish, including the up-button path, returns RESULT_OK with the current
		// field values; no cancel result is produced here.
		Intent returnTo = new Intent();
		returnTo.putExtra(EDIT_LIST, mEditList);
		returnTo.putExtra(LIST_ID, mListId);
		returnTo.putExtra(SONG_ID, mSongId);
		returnTo.putExtra(SONG_TITLE, mSongTitleText.getText().toString());
		returnTo.putExtra(COMPOSER_FIRST, mComposerFirstText.getText().toString());
		returnTo.putExtra(COMPOSER_LAST, mComposerLastText.getText().toString());
		returnTo.putExtra(STYLE, mStyleText.getText().toString());
		returnTo.putExtra(KEY, getValue(mKey));
		returnTo.putExtra(SONG_COMMENT, mSongCommentText.getText().toString());
		returnTo.putExtra(ROTATION, mRotation);
		returnTo.putExtra(CONTRAST, mContrast);
		// setResult must come before super.finish so the result reaches the caller.
		setResult(RESULT_OK, returnTo);
		super.finish();
	}
}
