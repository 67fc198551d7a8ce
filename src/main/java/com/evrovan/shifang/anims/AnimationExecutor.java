/*
 * Runs an Animation on the handler's thread by posting message 0 over and over: each message
 * performs one animate step and then reschedules after getInterval, until isComplete holds and
 * complete is called.
 */
package com.evrovan.shifang.anims;

import android.os.Handler;
import android.os.Message;

public class AnimationExecutor extends Handler {
	
	private Animation animation;
	
	public AnimationExecutor(Animation animation){
		this.animation = animation;
	}

	@Override
	public void handleMessage(Message msg) {
		animation.animate();
		execute();
	}
	
	public void execute(){
		if(!animation.isComplete()){
			sendEmptyMessageDelayed(0, animation.getInterval());
		}else{
			animation.complete();
		}
	}
	
	public void executeNow(){
		
		if(!animation.isComplete()){
			sendEmptyMessage(0);
		}else{
			animation.complete();
		}
	}
	
	/**
	 * Pending messages are removed first so that no queued step runs after the animation's own
	 * stop.
	 */
	public void stop(){
		removeMessages(0);
		animation.stop();
	}

	public boolean isComplete(){
		return animation.isComplete();
	}
	
}
