package solvovio.util;

// Runs the PWThread's work on the thread that executes this Runnable.
class ThreadRunner implements Runnable {
    PWThread thread; 

    ThreadRunner(PWThread thread) {
	this.thread = thread; 
    }

    public void run() { 
	// Passes the executing thread so the worker loop knows its own thread.
	thread.workerLoop(Thread.currentThread()); 
    }
}
