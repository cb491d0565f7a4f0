public final class RepaintLoop extends Thread {

	private FightCanvas canvas;
	private volatile boolean stopRequested;

	// Paint thread

	public RepaintLoop(FightCanvas canvas) {
		this.canvas = canvas;
		stopRequested = false;
		start();
	}

	public final void run() {
		// The stop flag is checked once per second, after each sleep.
		while (!stopRequested) {
			if (canvas != null) {

				canvas.serviceRepaints();
				canvas.repaint();

			}
			try {
				RepaintLoop.sleep(1000);
			} catch (Exception e) {
				return;
			}
		}
	}

	public final void requestStop() {
		stopRequested = true;
	}

}
