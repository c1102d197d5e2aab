/*
 * A tutorial that pages through numbered steps, startIndex 1 to maxIndex, using a ViewFlipper
 * whose children are shown again and again. Next and previous buttons and horizontal swipes call
 * showNext or showPrevious and adjust startIndex. setText then writes the page number into the
 * TextView of the displayed child and enables the previous button. On the last page the next
 * button's label changes to the done text, and pressing it opens SignInActivity and finishes.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.utils.Utils;

public class TutorialsActivity extends Activity 
{

	private ViewFlipper viewFlipper;

	/**
	 * flipper1 to flipper3 are the number labels for displayed children 0 to 2.
	 */
	private TextView flipper1,flipper2,flipper3;
	
	private ImageView flipperImage1,flipperImage2,flipperImage3;

	/**
	 * The x position at ACTION_DOWN. It is compared with the x at ACTION_UP to pick the swipe
	 * direction, and equal values flip nothing.
	 */
	private float lastX;
	private Button nxt_Button,prev_Button;
	/**
	 * A page count set apart from the flipper's child count. ViewFlipper wraps past its last
	 * child, so the same children show several page numbers in turn.
	 */
	private int maxIndex=10;
	private int startIndex=1;
	private String TAG = this.getClass().getSimpleName();
	private Bundle getUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Utils.checkIsTablet(this);
		setContentView(R.layout.activity_tutorials);

		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		prev_Button = (Button) this.findViewById(R.id.prev_button);
		nxt_Button = (Button) this.findViewById(R.id.next_button);
		// Disabled because the tutorial starts on page 1. setText keeps it in step after that.
		prev_Button.setEnabled(false);
		flipper1 = (TextView) this.findViewById(R.id.flipper1);
		flipper2 = (TextView) this.findViewById(R.id.flipper2);
		flipper3 = (TextView) this.findViewById(R.id.flipper3);

		flipperImage1 = (ImageView) this.findViewById(R.id.flipperImage1);
		flipperImage2 = (ImageView) this.findViewById(R.id.flipperImage2);
		flipperImage3 = (ImageView) this.findViewById(R.id.flipperImage3);

		nxt_Button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Next on the last page starts sign-in.
				if(startIndex==maxIndex)
				{
					Intent mIntent = new Intent(TutorialsActivity.this, SignInActivity.class);
					startActivity(mIntent);
					finish();
					return;
				}
				viewFlipper.setInAnimation(TutorialsActivity.this, R.anim.in_from_right);
				viewFlipper.setOutAnimation(TutorialsActivity.this, R.anim.out_to_left);
				viewFlipper.showNext();
				startIndex++;
				setText();
				// Reaching page 10 switches the label to done, so the next press goes to sign-in.
				if(startIndex==maxIndex)
					setBackgroundDone();
			}
		});
		prev_Button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(startIndex!=1)
				{
					viewFlipper.setInAnimation(TutorialsActivity.this, R.anim.in_from_left);
					viewFlipper.setOutAnimation(TutorialsActivity.this, R.anim.out_to_right);
					viewFlipper.showPrevious();
					// Going back from any page, the last one included, restores the next label.
					setBackgroundNext();
					startIndex--;
					setText();
				}
			}
		});
		setText();
	}

	private void setText() 
	{
		// For example, with child 1 displayed on page 5, flipper2 shows "5". Children past index 2
		// get no number.
		switch (viewFlipper.getDisplayedChild()) 
		{
		case 0:
			flipper1.setText(startIndex+"");
			break;
		case 1: 
			flipper2.setText(startIndex+"");
			break;
		case 2:
			flipper3.setText(startIndex+"");
			break;
		default:
			break;
		}
		if(startIndex>1)
			prev_Button.setEnabled(true);
		else
			prev_Button.setEnabled(false);
		Log.d(TAG, "current display child is"+viewFlipper.getDisplayedChild()+"  "+startIndex);
	}

	/**
	 * Opens sign-in whatever the current page. Its public View-parameter form matches a layout
	 * onClick handler.
	 */
	public void flipNext(View v) 
	{
		Intent mIntent = new Intent(this, SignInActivity.class);
		startActivity(mIntent);
		finish();
	}

	/**
	 * On one of the flipper's last two children, a view tagged "Done" (any case) opens sign-in;
	 * any other view only sets the done label. Earlier children get the next label.
	 */
	private void showFlipping(View v) 
	{
		if (viewFlipper.getDisplayedChild() >= viewFlipper.getChildCount() - 2) {
			if ((v != null) && (v.getTag() != null) && (v.getTag().toString().equalsIgnoreCase("Done"))) {
				Intent mIntent = new Intent(this, SignInActivity.class);
				startActivity(mIntent);
				finish();
			} else {
				setBackgroundDone();
			}
		} else {
			setBackgroundNext();
		}


	}
	private void setBackgroundNext() 
	{
		nxt_Button.setText(getResources().getString(R.string.tutorials_next));
	}

	private void setBackgroundDone() 
	{
		nxt_Button.setText(getResources().getString(R.string.tutorials_done));
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
		switch (touchevent.getAction()) 
		{
		// when user first touches the screen we get the x coordinate
		case MotionEvent.ACTION_DOWN: 
		{
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: 
		{
			float currentX = touchevent.getX();

			// Handling left to right screen swipe.
			if (lastX < currentX) 
			{

				// On the first page there is nothing to flip back to
				if (startIndex==1)
					break;
				
				// Set the animation
				viewFlipper.setInAnimation(this, R.anim.in_from_left);
				viewFlipper.setOutAnimation(this, R.anim.out_to_right);
				// Flip!
				viewFlipper.showPrevious();
				// A right swipe mirrors the previous button, and is ignored on page 1.
				setBackgroundNext();
				startIndex--;
				setText();
			}

			// Handling right to left screen swipe.
			if (lastX > currentX) 
			{


				// On the last page there is nothing further to flip to
				if (startIndex==maxIndex)
				{
					// A left swipe on the last page flips nothing and does not open sign-in; only
					// the button does that.
					break;
				}
				
				viewFlipper.setInAnimation(this, R.anim.in_from_right);
				viewFlipper.setOutAnimation(this, R.anim.out_to_left);
				viewFlipper.showNext();
				startIndex++;
				setText();
				if(startIndex==maxIndex)
					setBackgroundDone();
			}

			break;
		}
		}
		// Returns false for every event, whether or not a flip happened.
		return false;
	}
}
