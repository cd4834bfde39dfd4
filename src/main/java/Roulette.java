/**
 * Scores 16 preset parameter sets (speed, offset, sine, cosine) by simulating a whole wave on a
 * private WaveController and counting its kills, then returns an index with the best score not
 * above a cap. pickIndex fills scores through measureSample, collects the tied indices into
 * candidates and passes their count to randomCandidate; both arrays are reused between calls, so
 * only the first n candidates are meaningful.
 */
public class Roulette {

	/**
	 * The casts truncate, giving four groups of four values: 380, 633, 886 and 1140.
	 */
	public static final short[] speeds =
                {
                    (short) (228*1.6667),(short) (228*1.6667),(short) (228*1.6667),(short) (228*1.6667),(short) (380*1.6667),(short) (380*1.6667),(short) (380*1.6667),
                    (short) (380*1.6667),(short) (532*1.6667),(short) (532*1.6667),(short) (532*1.6667),(short) (532*1.6667),(short) (684*1.6667),
                    (short) (684*1.6667),(short) (684*1.6667),(short) (684*1.6667)
                };
	public static final short[] offsets ={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        
        public static final short[] sines =
                {
                    -31,42,115,189,-84,-10,63,136,
                    -136,-63,10,84,-189,-115,-42,31
                };

	public static final short[] cosines =
                {
                    4995,4990,4932,4827,4964,4999,4979,4907,
                    4907,4979,4999,4964,4827,4932,4990,4995
                };

	private WaveController engine = new WaveController();
	private int[] scores = new int[16];
	private int[] candidates = new int[16];

	public Roulette() {
		engine.setFireChance(0);
	}

	public int pickIndex(WaveController controller, int skip) {
		for (int i = 0; i < scores.length; i++) {
			scores[i] = measureSample(engine,controller,i);
		}
		int n = 0;
		// A score above skip is ignored; if no score lies in 1..skip, n stays 0 and index 0 is
		// returned.
		for(int score=skip; score>0; score--) {
			n = 0;
			for (int i = 0; i < scores.length; i++) {
				if (scores[i] == score) {
	                               candidates[n++] = i;
				}
			}
			if (n>0) {
				break;
			}
		}
		// equal best score: pick one of them at random
		return randomCandidate(n);
	}

	private int randomCandidate(int n) {
		if (n == 0) {
			return 0;
		}
		int len = Math.abs(RandomSource.nextInt())%n;
		return candidates[len];
	}

	private static int measureSample(WaveController engine, WaveController controller, int idx) {
		short speed = speeds[idx];
		short offset = offsets[idx];
                short sin = sines[idx];
                short cos = cosines[idx];
		int xOffset = 0;
		int yPos = 0;
		engine.reset(controller.getAliveMask());
		engine.setAutoFire(true);
		engine.start(0,speed,offset, sin, cos, xOffset, yPos);

                // Every cosine lies in 4827..4999, so integer division starts the ticker at 3; it
                // then grows by 32 per update.
                int ticker = 18010/ cos;
		while (engine.getPhase() != 0) {
			engine.update(ticker);
			ticker += 32;
		}
		return engine.getKills();
	}
}
