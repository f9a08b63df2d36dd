package app.okey;

import javax.microedition.lcdui.ChoiceGroup;

/**
 * Polls the RecordMenu every 200 ms while the contacts screen is in use. It copies the ticks of
 * the choice group into records[i].selected, and filters the group: with text in the search box
 * only the records whose code contains it are listed, with an empty box every record is, in
 * order. It stops after requestStop is called.
 */
final class FilterThread extends Thread {

	private final RecordMenu recordMenu;
	private boolean stopped;
	private Thread worker;

	FilterThread(RecordMenu recordMenu) {
		this.recordMenu = recordMenu;
	}

	public final void run() {
		while (true) {
			synchronized (this) {
				if (stopped) {
					worker = null;
					return;
				}
			}
			synchronized (recordMenu) {
				filter();
			}
			try {
				sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void filter() {
		SelectableRecord[] records = recordMenu.records;
		if (records == null) {
			return;
		}
		ChoiceGroup group = recordMenu.getChoiceGroup();
		// The group's entries are codes, and a code is stored once, so each entry finds its record.
		for (int i = 0; i < group.size(); i++) {
			int index = indexOf(records, group.getString(i));
			if (index != -1) {
				records[index].selected = group.isSelected(i);
			}
		}
		String text = recordMenu.getMessageField().getString().toLowerCase();
		int[] shown = new int[records.length];
		int count = 0;
		boolean same = true;
		for (int i = 0; i < records.length; i++) {
			if (records[i].getName().toLowerCase().indexOf(text) != -1) {
				same = same && count < group.size() && group.getString(count).equals(records[i].getName());
				shown[count++] = i;
			}
		}
		if (same && count == group.size()) {
			return;
		}
		RecordMenu.clearSelectionOf(recordMenu);
		for (int i = 0; i < count; i++) {
			group.setSelectedIndex(group.append(records[shown[i]].getName(), null), records[shown[i]].selected);
		}
	}

	private static int indexOf(SelectableRecord[] records, String code) {
		for (int i = 0; i < records.length; i++) {
			if (records[i].getName().equals(code)) {
				return i;
			}
		}
		return -1;
	}

	protected final synchronized void requestStop() {
		stopped = true;
	}

	static void ensureRunning(FilterThread self) {
		synchronized (self) {
			self.stopped = false;
			if (self.worker == null) {
				self.worker = new Thread(self);
				self.worker.start();
			}
		}
	}
}
