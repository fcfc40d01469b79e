/*
 * MIDlet that owns the state shared by the canvas and the update task: commands, status flags,
 * scroll offsets, the two downloaded layers, the composed image, the timer and the settings form.
 * startApp restores the settings and the cached base map from record stores, shows the canvas and
 * schedules updates every period. The Settings command waits for any run in progress before
 * opening the form. Back cancels the timer, clears the layers if the size changed, and starts a
 * new task and timer. destroyApp stores the settings and the base map bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Traffic extends MIDlet implements CommandListener {
	public Command exitCommand, settingsCommand, backCommand;
    /**
     * Volatile because the timer thread writes these flags while the UI thread reads them.
     */
    public volatile boolean updating, loadError, outOfMemory, busy;
    public int offsetX, offsetY, lastKey;
    public byte[] cacheBytes = null, trafficBytes = null;
    public Image mapImage = null;
    public Canvas canvas;
    public TimerTask updateTask;
    public Timer timer;
    /**
     * Indexed by the size choice's selected index, one entry for each of its three options.
     */
    public static int[] widths = { 400, 600, 800 }, heights = { 300, 450, 600 };
    /**
     * Size index when the settings form was opened, compared on Back to detect a size change.
     */
    public int lastSelectedIndex;
    /**
     * Last-Modified time of the stored overlay, 0 until one is read.
     */
    public long lastModified;
    public Gauge periodGauge;
    public ChoiceGroup sizeChoice;
    public Form settingsForm;

    public Traffic() {
    	exitCommand = new Command("Выход", Command.EXIT, 100);
    	settingsCommand = new Command("Настройки", Command.ITEM, 1);
    	backCommand = new Command("Назад", Command.EXIT, 1);
        canvas = new MapCanvas(this);
        updateTask = new MapUpdateTask(this);
        timer = new Timer();
        // Period in minutes, from 0 to 60, starting at 5.
        periodGauge = new Gauge("Период обновления, мин.", true, 60, 5);
        sizeChoice = new ChoiceGroup("Размер карты", Choice.EXCLUSIVE, new String[] {
        		"Мелкий", "Средний (240x320+)", "Большой (352x416+)"}, null);
        settingsForm = new Form("Настройки", new Item[] { periodGauge, sizeChoice });
    }

    public void startApp() {
        // Resumed after pauseApp: the timer still runs and the screens are set up.
        if (Display.getDisplay(this).getCurrent() != null) return;
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
        try {
			// The Settings record holds two ints, the period and then the size index, in the order
			// destroyApp writes them. Any failure, such as the store not existing yet, keeps the
			// defaults.
			RecordStore store = RecordStore.openRecordStore("Settings", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					store.enumerateRecords(null, null, false).nextRecord()));
			periodGauge.setValue(in.readInt());
			sizeChoice.setSelectedIndex(in.readInt(), true);
			store.closeRecordStore();
		} catch (Exception e) {}
		try {
			RecordStore store = RecordStore.openRecordStore("MapCache", false);
			cacheBytes = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
			// Drop the cached map if it was saved for a different map size
			if (Image.createImage(cacheBytes, 0, cacheBytes.length).getWidth() !=
				widths[sizeChoice.getSelectedIndex()]) {
				cacheBytes = null;
			}
		} catch (Exception e) {
			// Any failure, including a missing store, leaves no cache, so the first run downloads
			// the base map.
			cacheBytes = null;
		}
        Display.getDisplay(this).setCurrent(canvas);
        long t;
        // Minutes to milliseconds: 5 gives 300000. A gauge value of 0 falls back to 30 seconds.
        if ((t = (periodGauge.getValue() * 60 * 1000)) <= 0) t = 30000;
        // A zero delay makes the first update start at once.
        timer.schedule(updateTask, 0, t);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeInt(periodGauge.getValue());
			dout.writeInt(sizeChoice.getSelectedIndex());
			RecordStore store = RecordStore.openRecordStore("Settings", true);
			// Only one record is kept. It is added when the store is empty, otherwise the first
			// enumerated record is overwritten.
			if (store.enumerateRecords(null, null, false).numRecords() == 0) {
				store.addRecord(out.toByteArray(), 0, out.size());
			} else {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(),
						out.toByteArray(), 0, out.size());
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		try {
			// Saving the base map lets the next start skip its download if the size is unchanged.
			RecordStore store = RecordStore.openRecordStore("MapCache", true);
			if (store.enumerateRecords(null, null, false).numRecords() == 0) {
				store.addRecord(cacheBytes, 0, cacheBytes.length);
			} else {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(),
						cacheBytes, 0, cacheBytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
    	System.gc();
	}
    
    public void commandAction(Command c, Displayable s) {
    	if (c == backCommand) {
    		// A cancelled Timer cannot be rescheduled, so a new task and timer are made below. A run
    		// already under way is waited for, so that it can't write the old size's layers.
    		timer.cancel();
    		try {
				while (busy) Thread.sleep(100);
			} catch (InterruptedException e) {}
    		// Clearing mapImage makes the next run create it at the new size and centre the view.
    		if (lastSelectedIndex != sizeChoice.getSelectedIndex()) {
    			mapImage = null;
    			cacheBytes = null;
    			trafficBytes = null;
    		}
            updateTask = new MapUpdateTask(this);
            timer = new Timer();
            long t;
            if ((t = (periodGauge.getValue() * 60 * 1000)) <= 0) t = 30000;
            timer.schedule(updateTask, 0, t);
            Display.getDisplay(this).setCurrent(canvas);
    	} else if (c == settingsCommand) {
    		try {
				while (busy) Thread.sleep(100);
			} catch (InterruptedException e) {}
    		// Records the size index on entry so that Back can tell whether it changed.
    		lastSelectedIndex = sizeChoice.getSelectedIndex();
    		Display.getDisplay(this).setCurrent(settingsForm);
    	} else if (c == exitCommand) {
    		// Settings and cache are saved before the MIDlet reports that it has been destroyed.
    		destroyApp(false);
            notifyDestroyed();
    	}
    }
}
