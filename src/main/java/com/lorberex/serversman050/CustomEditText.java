/*
 * An edit field that reports itself as not a text editor only while a touch event is being
 * handled, and then restores the flag to true so other callers still see an editor.
 */
package com.lorberex.serversman050;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
	  private boolean mIsTextEditor;
	  
	  public CustomEditText(Context context, AttributeSet attrs)
	  {
		  super(context,attrs);
		  mIsTextEditor=true;
	  }
	  
	  @Override
	  public boolean onCheckIsTextEditor(){
		  return mIsTextEditor;
	  }
	  
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
	    mIsTextEditor = false;
	    final boolean handled = super.onTouchEvent(event);

	    mIsTextEditor = true;

	    return handled;
	  }
	  
}
