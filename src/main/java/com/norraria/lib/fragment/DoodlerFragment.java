/*
 * Hosts a drawing view with buttons for colour, eraser, brush width, clear and undo, and can
 * export the drawing as a bitmap. onCreateView finds the view and makes the layout's toolbar the
 * action bar. onClick routes each button by its id, and the colour and eraser buttons also move
 * the highlight through updateColorSelection. onResume selects red again each time.
 */
package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norraria.lib.R;
import com.norraria.lib.view.DoodleView;

public class DoodlerFragment extends BaseFragment {
	
	private DoodleView mDoodleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.layout_doodle, container, false);
		
		mDoodleView = v.findViewById(R.id.doodle_view);
		
		Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		
		return v;
	}
	
	/**
	 * These buttons carry the selection highlight; clear, width and undo are left out, so pressing
	 * them keeps the current colour marked.
	 */
	private int [] buttonIDs = {
			R.id.btn_doodle_blue,
			R.id.btn_doodle_red,
			R.id.btn_doodle_green,
			R.id.btn_doodle_yellow,
			R.id.btn_doodle_black,
			R.id.btn_doodle_eraser 
	};
	
	public Bitmap getDoodle(){
		// The bitmap takes the view's current width and height, so the view must already be laid
		// out, because Bitmap.createBitmap rejects a zero width or height.
		Bitmap b = Bitmap.createBitmap(mDoodleView.getWidth(), mDoodleView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
				
		mDoodleView.draw(c);
		
		return b;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// This runs the red button's click, so every resume resets the brush colour and the
		// highlight to red.
		onClick(getView().findViewById(R.id.btn_doodle_red));
	}
	
	private void updateColorSelection(int idSelected){
		for(int i = 0; i < buttonIDs.length; i++){
			int id = buttonIDs[i];
			ImageButton ib = getView().findViewById(id);
			if(ib!=null){
				// The chosen button gets a black background at alpha 0x55 out of 0xFF and the
				// others get none; ids missing from the layout are skipped.
				if(id==idSelected)
					ib.setBackgroundColor(Color.argb(0x55, 0, 0, 0));
				else
					ib.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	public void onClick(View v){
		if(v.getId()==R.id.btn_doodle_blue){
			updateColorSelection(v.getId());
			mDoodleView.setBrushColor(Color.BLUE);
		}
		else if(v.getId()==R.id.btn_doodle_red){
			updateColorSelection(v.getId());
			mDoodleView.setBrushColor(Color.RED);
		}
		else if(v.getId()==R.id.btn_doodle_green){
			updateColorSelection(v.getId());
			mDoodleView.setBrushColor(Color.GREEN);
		}
		else if(v.getId()==R.id.btn_doodle_yellow){
			updateColorSelection(v.getId());
			mDoodleView.setBrushColor(Color.YELLOW);
		}
		else if(v.getId()==R.id.btn_doodle_black){
			updateColorSelection(v.getId());
			mDoodleView.setBrushColor(Color.BLACK);
		}
		else if(v.getId()==R.id.btn_doodle_clear){
			mDoodleView.clear();
		}
		else if(v.getId()==R.id.btn_doodle_eraser){
			updateColorSelection(v.getId());
			// The eraser paints in white rather than removing strokes.
			mDoodleView.setBrushColor(Color.WHITE);
		}
		else if(v.getId()==R.id.btn_doodle_fat){
			// Each press changes the brush width by 5, wider here and narrower in the next branch.
			mDoodleView.setBrushWidth(mDoodleView.getBrushWidth() + 5);
		}
		else if(v.getId()==R.id.btn_doodle_thin){
			mDoodleView.setBrushWidth(mDoodleView.getBrushWidth() - 5);
		}
		else if(v.getId()==R.id.btn_doodle_undo){
			mDoodleView.undo();
		}
		
	}

}
