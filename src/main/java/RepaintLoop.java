public final class RepaintLoop extends Thread {

	private FightCanvas tela;
	private volatile boolean run;

	// Paint thread

	public RepaintLoop(FightCanvas canvas) {
		tela = canvas;
		run = false;
		start();
	}

	public final void run() {
		// A true flag means stop; it is checked once per second, after each sleep.
		while (!run) {
			if (tela != null) {

				tela.serviceRepaints();
				tela.repaint();

			}
			try {
				RepaintLoop.sleep(1000);
			} catch (Exception e) {
				return;
			}
		}
	}

	public final void requestStop() {
		run = true;
	}

}
