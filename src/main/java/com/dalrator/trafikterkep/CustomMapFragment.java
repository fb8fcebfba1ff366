/*
 * Wraps the map fragment's own view in a TouchableWrapper so touches on the map can be observed,
 * returning the wrapper as the fragment's view.
 */
package com.dalrator.trafikterkep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {

   public View mOriginalContentView;
   public TouchableWrapper mTouchView;

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup parent, Bundle savedInstanceState) {
      mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
      mTouchView= new TouchableWrapper(getActivity());
      mTouchView.addView(mOriginalContentView);
      return mTouchView;
   }

   /**
    * Works only after onCreateView, since mTouchView is null until then.
    */
   public void setOnTouchListener(View.OnTouchListener listener) {
      mTouchView.setOnTouchListener(listener);
   }

}
