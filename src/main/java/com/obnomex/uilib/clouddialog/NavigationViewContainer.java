/*
 * Keeps a stack of ViewContainter controllers whose main views are children of this ViewAnimator
 * in the same order, with the top controller's view as the displayed child. Pushes add a child and
 * show it, and pops show the previous child and remove the popped one. viewWillAppear and
 * viewWillDisappear are sent at once, while viewDidAppear, viewDidDisappear and onDestroy wait for
 * the end of the push-in or pop-out animation, or run at once when not animated. A popped
 * controller waits in outgoingController until that moment, and a weakly held listener is notified
 * after every stack change.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.p4plib.R;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {
	
	enum TransitionType {
		NoAnimation, PushAnimation, PopAnimation
	}
	
	private Animation pushInAnimation; 
	private Animation pushOutAnimation;
	private Animation popInAnimation; 
	private Animation popOutAnimation;
	
	/**
	 * Controllers in push order; the top one's view is the last child, which
	 * onConfigurationChanged relies on when it shows child getChildCount() - 1.
	 */
	private Stack<ViewContainter> viewControllers;
	
	/**
	 * Set by the pop and replace methods, and cleared by pushes and by popAnimationListener once
	 * it has torn the controller down.
	 */
	private ViewContainter outgoingController;
	
	/**
	 * animated false clears both animations; push picks the push pair, otherwise the pop pair, and
	 * in and out can each drop their half. Example: (true, false, false, true) sets no
	 * in-animation and popOutAnimation as the out-animation, as popToRootViewController does for
	 * its first pop.
	 */
	private void setTransitionAnimations(boolean animated, boolean push, boolean in, boolean out) {
		TransitionType type = !animated ? TransitionType.NoAnimation : 
			push ? TransitionType.PushAnimation : TransitionType.PopAnimation;
		
		if (type == TransitionType.NoAnimation) {
			setInAnimation(null);
			setOutAnimation(null);
		} else if (type == TransitionType.PushAnimation){
			if (in) {
				setInAnimation(pushInAnimation);
			} else {
				setInAnimation(null);
			}
			
			if (out) {
				setOutAnimation(pushOutAnimation);
			} else {
				setOutAnimation(null);
			}
			
		} else {
			if (in) {
				setInAnimation(popInAnimation);
			} else {
				setInAnimation(null);
			}
			
			if (out) {
				setOutAnimation(popOutAnimation);
			} else {
				setOutAnimation(null);
			}
		}
	}
	
	/**
	 * Only pushInAnimation and popOutAnimation get listeners, so a push is seen to end through the
	 * incoming view and a pop through the outgoing one.
	 */
	private void loadAnimations(Context context) {
		popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
		popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
		pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
		pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);
		pushInAnimation.setAnimationListener(pushAnimationListener);
		popOutAnimation.setAnimationListener(popAnimationListener);
		setMeasureAllChildren(false);
	}
	
	/**
	 * On push end the new top has appeared, and the controller just below it gets
	 * viewDidDisappear, which hides its view with GONE because it is still attached.
	 */
	Animation.AnimationListener pushAnimationListener = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) { }
		
		public void onAnimationRepeat(Animation animation) { }
		
		public void onAnimationEnd(Animation animation) {
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewDidAppear();
			}
			if (viewControllers.size() > 1) {
				viewControllers.get(viewControllers.size() - 2).viewDidDisappear();
			}
		}
	};
	
	/**
	 * On pop end the revealed top has appeared, and the popped controller gets viewDidDisappear
	 * and onDestroy before the reference is dropped; being detached, its view is not hidden.
	 */
	Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) { }
		
		public void onAnimationRepeat(Animation animation) { }
		
		public void onAnimationEnd(Animation animation) {
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewDidAppear();
			}
			if (outgoingController != null) {
				outgoingController.viewDidDisappear();
				outgoingController.onDestroy();
			}
			outgoingController = null;
			System.gc();		
		}
	};
	
	/**
	 * Held weakly so this view does not keep the listener alive; notifyListener skips it if it was
	 * never set or has been collected.
	 */
	private WeakReference<NavigationViewContainerListener> listener = null;
	private void notifyListener() {
		if (listener != null && listener.get() != null) {
			listener.get().navigationViewContainerChanged(this);
		}
	}

	public NavigationViewContainer(Context context) {
		super(context);
		
		this.viewControllers = new Stack<>();
		this.outgoingController = null;
		loadAnimations(context);
	}
	
	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.viewControllers = new Stack<>();
		this.outgoingController = null;
		
		loadAnimations(context);
	}
	
	/**
	 * Stack.peek throws EmptyStackException when nothing has been pushed.
	 */
	public ViewContainter getCurrentViewController() {
		return getViewControllers().peek();
	}
	
	/**
	 * Returns the live stack, not a copy; changing it directly bypasses the child views and the
	 * lifecycle calls.
	 */
	public Stack<ViewContainter> getViewControllers() {
		return viewControllers;
	}
	
	/**
	 * Returns true when the press was consumed: a top controller that opts in handles it itself,
	 * otherwise a controller above the root is popped with animation. At the root or on an empty
	 * stack it returns false so the caller can handle the press.
	 */
	public boolean onBackPressed() {
		if (viewControllers.size() >= 1) {
			if (viewControllers.peek().supportBackButtonPress()) {
				viewControllers.peek().onBackButtonPressed();
				return true;
			} else {
				if (viewControllers.size() > 1) {
					popViewController(true);
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Animations are turned off so swapping children does not animate.
		setTransitionAnimations(false, true, true, true);
		for (int i = 0; i < viewControllers.size(); i++) {
			// The old view is read before the controller's onConfigurationChanged, because a true
			// result means getMainView now returns a new view, which then replaces the old child
			// at the same index.
			View oldView = viewControllers.get(i).getMainView();
			boolean changedConfig = viewControllers.get(i).onConfigurationChanged(newConfig);
			
			if (changedConfig) {
				for (int j = 0; j < getChildCount(); j++) {
					if (getChildAt(j) == oldView) {
						removeViewAt(j);
						addView(viewControllers.get(i).getMainView(), j);
						break;
					}
				}
			}
		}
		setDisplayedChild(getChildCount() - 1);
	}

	/**
	 * Destroys every controller from bottom to top without changing the stack or the child views.
	 */
	public void onDestroy() {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onDestroy();
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * All controllers write into the same Bundle, so their keys must not collide.
	 */
	public void onSaveInstanceState(Bundle outState) {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).onSaveInstanceState(outState);
		}
	}

	/**
	 * Unwinds to the bottom controller in one call. Only the first pop plays an out-animation and
	 * only the pop that reveals the root plays an in-animation. Example with four controllers:
	 * popping the 4th leaves size 3 = n - 1, so out only; the 3rd leaves 2, no animation,
	 * destroyed here; the 2nd leaves 1, in only, destroyed here. The old top, saved in
	 * outgoingController, is destroyed by popAnimationListener instead.
	 */
	public void popToRootViewController(boolean animated) {
		int n = viewControllers.size();
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
			outgoingController = viewControllers.peek();
			while(viewControllers.size() > 1) {
				ViewContainter controller = viewControllers.pop();
				controller.setNavigationController(null);
				// Size 1 and n - 1 at once means only two controllers existed, so this single pop
				// gets both animations and its destruction is left to popAnimationListener.
				if (viewControllers.size() == 1 && viewControllers.size() == n - 1) {
					setTransitionAnimations(animated, false, true, true);
				} else if (viewControllers.size() == 1) {
					setTransitionAnimations(animated, false, true, false);
					controller.onDestroy();
				} else if (viewControllers.size() == n - 1) {
					setTransitionAnimations(animated, false, false, true);
				} else {
					setTransitionAnimations(animated, false, false, false);
					controller.onDestroy();
				}
				showPrevious();
				removeView(controller.getMainView());
			}
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewWillAppear();
			}
			// Without animation no pop-out end fires, so the listener is run by hand to finish off
			// the old top.
			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
		}
		System.gc();
		notifyListener();
	}
	
	/**
	 * Pops the top with the pop animation pair, detaching it and keeping it as outgoingController
	 * until the pop-out ends. On an empty stack it only notifies the listener.
	 */
	public void popViewController(boolean animated) {
		setTransitionAnimations(animated, false, true, true);
		if (viewControllers.size() > 0) {
			ViewContainter controller = viewControllers.pop(); 
			controller.viewWillDisappear();
			outgoingController = controller;
			controller.setNavigationController(null);
			
			showPrevious();
			removeView(controller.getMainView());
			if (viewControllers.size() > 0) {
				viewControllers.peek().viewWillAppear();
			}
			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
			
		}
		System.gc();
		notifyListener();
	}

	public void pushViewController(ViewContainter controller, boolean animated) {
		// Brings the controller up to the current configuration before its view is added.
		controller.onConfigurationChanged(getContext().getResources().getConfiguration());
		setTransitionAnimations(animated, true, true, true);
		// Attaching first matters: viewWillAppear and viewDidDisappear only change visibility for
		// a controller whose navigation controller is set.
		controller.setNavigationController(this);
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
		}
		viewControllers.push(controller);
		addView(controller.getMainView());
		showNext();

		viewControllers.peek().viewWillAppear();
		outgoingController = null;
		
		// With no push-in animation to end, the appear and disappear pair is sent at once.
		if (!animated) {
			pushAnimationListener.onAnimationEnd(null);
		}
		
		System.gc();
		notifyListener();
	}
	
	/**
	 * Same steps as pushViewController but with the pop animation pair. When animated, the end
	 * arrives through popAnimationListener, which, with outgoingController already cleared, only
	 * sends viewDidAppear to the new top.
	 */
	public void pushViewControllerAnimateAsPop(ViewContainter controller, boolean animated) {
		controller.onConfigurationChanged(getContext().getResources().getConfiguration());
		setTransitionAnimations(animated, false, true, true);
		controller.setNavigationController(this);
		if (viewControllers.size() > 0) {
			viewControllers.peek().viewWillDisappear();
		}
		viewControllers.push(controller);
		addView(controller.getMainView());
		showNext();

		viewControllers.peek().viewWillAppear();
		outgoingController = null;
		
		if (!animated) {
			pushAnimationListener.onAnimationEnd(null);
		}
		
		System.gc();
		notifyListener();
	}

	public void reloadContent() {
		for (int i = 0; i < viewControllers.size(); i++) {
			viewControllers.get(i).reloadContent();
		}
	}

	/**
	 * Swaps the top controller for a new one; right selects the push animations, otherwise the pop
	 * pair. The old controller is popped and detached first. Without animation
	 * popAnimationListener destroys it at once. With animation the push clears outgoingController,
	 * so viewDidDisappear and onDestroy are called here after its view is removed. On an empty
	 * stack this is a plain push.
	 */
	public void replaceViewController(ViewContainter controller, boolean animated, boolean right) {
		controller.onConfigurationChanged(getContext().getResources().getConfiguration());
		if (viewControllers.size() > 0) {
			ViewContainter oldController = viewControllers.pop();
			oldController.viewWillDisappear();
			outgoingController = oldController;
			oldController.setNavigationController(null);
			if (!animated) {
				popAnimationListener.onAnimationEnd(null);
			}
			
			if (right) {
				pushViewController(controller, animated);
			} else {
				pushViewControllerAnimateAsPop(controller, animated);
			}
			removeView(oldController.getMainView());
			if (animated) {
				oldController.viewDidDisappear();
				oldController.onDestroy();
			}
		} else {
			pushViewController(controller, animated);
		}
		notifyListener();
	}

	/**
	 * Replaces any earlier listener; passing null stores a reference to nothing, so notifications
	 * stop.
	 */
	public void setListener(NavigationViewContainerListener listener) {
		this.listener = new WeakReference<NavigationViewContainerListener>(listener);
	}
}
