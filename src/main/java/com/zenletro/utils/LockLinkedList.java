/*
 * Bounded queue guarded by one monitor, where readers wait for items. Writers append at the tail
 * and wake all waiters; when the buffer is full, the whole queue is cleared before adding.
 * getObject takes from the head, getLastObject from the tail and getObjectNoRemove peeks at the
 * head, while removeObject removes a given item. Each of these waits up to mWaitTime while the
 * queue is empty.
 */
package com.zenletro.utils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 线程安全的队列，带有读取等待锁
 */
public class LockLinkedList<T> {
	private LinkedList<T> mQueue = new LinkedList<T>();
	/**
	 * Capacity floor: the constructor keeps the larger of this and the given size, so 500 still
	 * yields 10000.
	 */
	private int mBufferSize = 10000;
	private Object mLock = new Object();
	/**
	 * Total reader wait in ms. A value of 0 means wait until an item arrives, except in getObject,
	 * where 0 means no wait.
	 */
	private long mWaitTime = Integer.MAX_VALUE;

	public LockLinkedList(int bufferSize) {
		this(bufferSize, Integer.MAX_VALUE);
	}

	/**
	 * @param bufferSize
	 * @param maxProcessTime
	 *            读取队列最大等待时间
	 */
	public LockLinkedList(int bufferSize, long maxProcessTime) {
		mBufferSize = Math.max(bufferSize, mBufferSize);
		mWaitTime = maxProcessTime;
	}

	public void addObject(T object) {
		synchronized (mLock) {
			if (mQueue != null) {
				// Reaching capacity drops every queued item, not just the oldest one: the 10001st
				// add leaves a single item.
				if (mQueue.size() >= mBufferSize) {
					mQueue.clear();
				}
			} else {
				mQueue = new LinkedList<T>();
			}
			mQueue.addLast(object);
			// Wakes every waiter, and each one re-checks the queue.
			mLock.notifyAll();
		}
	}

	public T getLastObject() throws Exception {
		synchronized (mLock) {
			// Waits again while the queue is still empty, mWaitTime in all (0 waits until an item
			// comes). After a timeout or an interrupt, which stays set, removeLast on an empty list
			// throws NoSuchElementException.
			long end = System.currentTimeMillis() + mWaitTime;
			while (mQueue != null && mQueue.size() <= 0 && (mWaitTime == 0 || System.currentTimeMillis() < end)) {
				try {
					mLock.wait(mWaitTime == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			mLock.notifyAll();
			if (mQueue != null) {
				return mQueue.removeLast();
			}
		}
		return null;
	}

	/**
	 * After waiting, returns false when o is absent, including an empty queue after a timeout; it
	 * does not throw in that case.
	 */
	public boolean removeObject(T o) throws Exception {
		synchronized (mLock) {
			long end = System.currentTimeMillis() + mWaitTime;
			while (mQueue != null && mQueue.size() <= 0 && (mWaitTime == 0 || System.currentTimeMillis() < end)) {
				try {
					mLock.wait(mWaitTime == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			mLock.notifyAll();
			if (mQueue != null) {
				return mQueue.remove(o);
			}
		}
		return true;
	}

	public T getObjectNoRemove() throws Exception {
		synchronized (mLock) {
			long end = System.currentTimeMillis() + mWaitTime;
			while (mQueue != null && mQueue.size() <= 0 && (mWaitTime == 0 || System.currentTimeMillis() < end)) {
				try {
					mLock.wait(mWaitTime == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			mLock.notifyAll();
			if (mQueue != null) {
				// On a timeout with an empty queue, getFirst throws NoSuchElementException.
				return mQueue.getFirst();
			}
		}
		return null;
	}

	public T getObject() throws Exception {
		synchronized (mLock) {
			// Unlike the other readers, this waits at most once: a wakeup with the queue still
			// empty, for example after clear, returns null.
			if (mQueue != null && mQueue.size() <= 0 && mWaitTime > 0) {
				try {
					mLock.wait(mWaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
			mLock.notifyAll();
			if (mQueue != null && mQueue.size() > 0) {
				return mQueue.removeFirst();
			}
		}
		return null;
	}

	public void clear() {
		synchronized (mLock) {
			if (mQueue != null) {
				mQueue.clear();
				mLock.notifyAll();
			}
		}
	}
	
	public boolean contains(T o) {
		synchronized (mLock) {
			if (mQueue != null) {
				return mQueue.contains(o);	
			}
		}
		return false;
	}

	public int size() {
		synchronized (mLock) {
			return mQueue.size();
		}
	}

	public Iterator<T> iterator() {
		// Returns the live list's iterator outside the lock.
		return mQueue.iterator();
	}
}
