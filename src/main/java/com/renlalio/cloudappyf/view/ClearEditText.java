/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, empties
 * itself when that icon is tapped, and can play a horizontal shake animation. The view registers
 * itself as its own focus and text listener in init. onFocusChange records the focused flag that
 * onTextChanged reads, and both go through setClearIconVisible, which swaps only the right
 * compound drawable.
 */
package com.renlalio.cloudappyf.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.renlalio.cloudlibrary.R;

/**
 * desc  : 自定义EditText，可清除内容
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	/**
	 * 清除输入框内容Icon
	 */
	private Drawable clearIcon;
	
	/**
	 * 控件是否有焦点
	 */
	private boolean focused;
	
	public ClearEditText(Context context) {
		this(context, null);
	}	
	
	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
				
		//获取设置的清除图标
		clearIcon = getCompoundDrawables()[2];
		
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(R.drawable.delete_selector);
		}
		
		//设置图标的边界
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		
		//默认隐藏
		setClearIconVisible(false);

		setOnFocusChangeListener(this);		
		
		//设置该EditText的文本变化监听
		addTextChangedListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				
				//删除图标的区域
				boolean touchedClear = event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() < ((getWidth() - getPaddingRight())));
				
				if (touchedClear) {
					setText("");
				}
			}			
		}
		// The event still reaches EditText, so cursor and focus handling go on after a clear.
		return super.onTouchEvent(event);
	}
	
	
	public void onFocusChange(View v, boolean hasFocus) {
		this.focused = hasFocus;
		
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}
	
	/**
	 * 设置icon是否可见
	 * @param visible 是否可见
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**
	 * 文本改变
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Without focus the icon stays hidden even when text is set from code.
		if (focused) {
			setClearIconVisible(s.length() > 0);
		}
	}
	
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}


	public void afterTextChanged(Editable s) {
	}
	
	
	/**
	 * 晃动动画
	 */
	public void startShakeAnimation() {
		this.startAnimation(createShakeAnimation(5));
	}
	
	/**
	 * 创建晃动动画
	 * 
	 * @param counts
	 *            晃动次数
	 * @return {@link Animation}
	 */
	public static Animation createShakeAnimation(int counts) {
		// Shifts 10 px along x only; CycleInterpolator swings that shift back and forth counts
		// times within the 1000 ms, so startShakeAnimation gives five swings in one second.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}
}
