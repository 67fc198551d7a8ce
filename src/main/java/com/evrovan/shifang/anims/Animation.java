/*
 * Contract for a stepwise animation driven by AnimationExecutor: animate runs one step,
 * getInterval gives the delay between steps, and complete runs once isComplete turns true.
 */
package com.evrovan.shifang.anims;

public abstract class Animation {
	
	public static int STEP  = 175;
	
	public static int INTERVAL = 25;
	
	public static interface AnimationCallBack{
		void completeCallback(int position);
	}

	public abstract void animate();
	
	public abstract void complete();
	
	public abstract void stop();
	
	public abstract boolean isComplete();
	
	public abstract int getInterval();
}
