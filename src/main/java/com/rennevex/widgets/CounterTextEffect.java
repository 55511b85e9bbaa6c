package com.rennevex.widgets;

import android.os.AsyncTask;
import android.widget.TextView;

import com.rennevex.util.Utils;

/**
 * This class allow to put an action effect on text
 * this effect is some kind of counter, this helps to present user on the different between two numbers.
 */
public class CounterTextEffect {

	private final TextView text;
	private final int start;
	private final int end;
	private final int interval;

	/**
	 * This function will creating the effect
	 * @param text The text that make the counter over him
	 * @param start The counters' start
	 * @param end The counters' end
	 * @param interval The interval timing between the numbers of the counters as <b>MILLI</b>
	 */
	public CounterTextEffect(TextView text, int start, int end, int interval) {
		this.text = text;
		this.start = start;
		this.end = end;
		this.interval = interval;
	}

	/**
	 * This function will start the action by changing text thread vey fast.
	 * The time that takes the changing is based on the difference between the end - start
	 */
	public void activate() {
		Count counter = new Count();
		Utils.execute(counter, 0);
	}

	/**
	 * Counts from start+1 up to end on a background thread and posts each value to the UI thread.
	 * If start is not below end, nothing is shown.
	 */
	private class Count extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... type) {

			int counter = start;
			while(counter < end) {
				counter++;
				publishProgress(counter);

				try {
					// Each step waits interval milliseconds, so the whole run takes about (end -
					// start) * interval; 0 to 50 at 20 ms takes about one second.
					Thread.sleep(interval);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return Long.valueOf(counter);
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);

			//assigning the new number to text
			text.setText(values[0].toString());
		}
	}
}
