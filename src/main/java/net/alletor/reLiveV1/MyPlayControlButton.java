/*
 * A custom-drawn button that centres a bitmap over two vertical gradient bands, green when active
 * and grey otherwise, a shade darker while pressed. onTouchEvent tracks the pressed look and calls
 * performClick on release, so a listener set with setOnClickListener runs on ACTION_UP. setActive
 * redraws only when the state actually changes.
 */
package net.alletor.reLiveV1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

class MyPlayControlButton extends View {
	int ImageResource=0;
	Bitmap Image;
	boolean Pressed=false;
	boolean Active=false;
	Paint paint1=new Paint();
	Paint paint2=new Paint();
	Paint paint3=new Paint();

	public MyPlayControlButton(Context context,int resource) {
		super(context);
		setFocusable(true);
		setClickable(true);
		setImageResource(resource);
	}

	private void setImageResource(int resource) {
		ImageResource=resource;
		// Decoded once at construction; onDraw draws this same bitmap on every frame.
		Image=BitmapFactory.decodeResource(getResources(),ImageResource);
	}

	public void setActive(boolean isActive) {
		// Returning early on an unchanged value avoids a needless redraw.
		if(isActive==Active) return;
		Active=isActive;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed=false;

		// Only down, cancel and up are consumed; any other action, such as a move, returns false.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			Pressed=true;
			invalidate();
			consumed=true;
		}
		else if(event.getAction()==MotionEvent.ACTION_CANCEL) {
			Pressed=false;
			invalidate();
			consumed=true;
		}
		else if(event.getAction()==MotionEvent.ACTION_UP) {
			Pressed=false;
			invalidate();
			consumed=true;

			performClick();
		}

		return consumed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width=getWidth();
		int height=getHeight();

		if(Pressed) {
			if(Active) {
				// The top half and the bottom half each get their own gradient; the pressed
				// colours are one step darker than the idle ones.
				paint2.setShader(new LinearGradient(0,0,0,height/2,0xff006040,0xff004830,Shader.TileMode.CLAMP));
				paint3.setShader(new LinearGradient(0,height/2,0,height,0xff003020,0xff001810,Shader.TileMode.CLAMP));
			}
			else {
				paint2.setShader(new LinearGradient(0,0,0,height/2,0xff484848,0xff404040,Shader.TileMode.CLAMP));
				paint3.setShader(new LinearGradient(0,height/2,0,height,0xff282828,0xff181818,Shader.TileMode.CLAMP));
			}
		}
		else {
			if(Active) {
				paint2.setShader(new LinearGradient(0,0,0,height/2,0xff008050,0xff006040,Shader.TileMode.CLAMP));
				paint3.setShader(new LinearGradient(0,height/2,0,height,0xff004028,0xff002018,Shader.TileMode.CLAMP));
			}
			else {
				paint2.setShader(new LinearGradient(0,0,0,height/2,0xff383838,0xff303030,Shader.TileMode.CLAMP));
				paint3.setShader(new LinearGradient(0,height/2,0,height,0xff202020,0xff101010,Shader.TileMode.CLAMP));
			}
		}
		// The rectangles reach one pixel past the bounds so that the gradients cover the last row
		// and column.
		canvas.drawRect(0,0,width+1,height/2,paint2);
		canvas.drawRect(0,height/2,width+1,height+1,paint3);

		// A grey frame is drawn first, then a black frame over the same edges at the view's width
		// and height.
		paint1.setARGB(255,64,64,64);
		canvas.drawLine(0,height,0,0,paint1);
		canvas.drawLine(0,0,width,0,paint1);
		canvas.drawLine(0,height+1,width,height+1,paint1);
		canvas.drawLine(width+1,0,width+1,height+1,paint1);
		paint1.setARGB(255,0,0,0);
		canvas.drawLine(width,0,width,height,paint1);
		canvas.drawLine(width,height,0,height,paint1);
		canvas.drawLine(0,0,width,0,paint1);
		canvas.drawLine(0,0,0,height+1,paint1);

		// Draws the bitmap at its natural size, centred; a bitmap larger than the button is cut
		// off on every side.
		canvas.drawBitmap(Image,0+(width-Image.getWidth())/2,0+(height-Image.getHeight())/2,null);
	}
}
