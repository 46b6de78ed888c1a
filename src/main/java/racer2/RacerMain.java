/*
 * Runs a mobile racing game as a state machine: an int state picks which menu, dialog or race
 * screen is built and shown through engine.TextWrapper, and handleInput maps each key result back
 * to a new state. States 1, 2 and 3 are built at once in switchToState; every other state is built
 * on a worker thread in run(), and the switching flag blocks both input and further switches until
 * that screen is shown. Settings, best times and unlocked levels live in static fields that
 * loadSettings and saveSettings move to and from one record-store record. loadImage and
 * openResource turn numeric tags into images, and drawText and drawSmallText draw strings from two
 * bitmap fonts.
 */
package racer2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RacerMain
extends MIDlet
implements Runnable
{
	/**
	 * Current state number: -1 is the error dialog, 4 the main menu, 11 the race, 20 the in-race
	 * pause menu; most other values are menus or dialogs built in run().
	 */
	public int state = 0;
	public static RacerMain instance = null;
	/**
	 * Screen last built; switchToState and run hand it to TextWrapper.setScreen.
	 */
	public static engine.MenuScreen screen = null;
	/**
	 * String table of the selected language; every menu and dialog reads its labels from it by
	 * fixed index, so it must be loaded before any state other than 2 is built.
	 */
	public static String[] texts = null;
	/**
	 * Index into the TextWrapper language arrays; -1 means no language has been chosen yet, which
	 * sends startup to the language menu.
	 */
	public static int selectedLanguage = -1;
	public static String playerName = "Player 1";
	public static boolean soundEnabled = false;
	public static boolean hintsEnabled = false;
	public static boolean vibrationEnabled = false;
	/**
	 * Passed to SoundManager.setVolume wherever sound settings change, and replaced by the value
	 * it returns.
	 */
	public static int difficulty = 2;
	/**
	 * Highlighted row of the main or pause menu, kept so the menu reopens on the option last
	 * chosen.
	 */
	public static int menuChoice = 0;
	/**
	 * Level to race or show; state 7 stores the menu row as is, while the gallery (states 18 and
	 * 19) uses levels 1 to 5.
	 */
	public static int levelIndex = 0;
	/**
	 * Row indices returned by addOption for the options menu, compared with the select argument in
	 * handleInput; -1 matches no row.
	 */
	private int soundItem = -1;
	private int hintItem = -1;
	private int difficultyItem = -1;
	private int vibrationItem = -1;
	private int languageItem = -1;
	/**
	 * True while a screen is being built; switchToState and handleInput return at once while it is
	 * set, which stops double switches during the threaded build.
	 */
	private boolean switching;
	/**
	 * Whether the current race may be resumed; the main menu clears it and the pause menu sets it,
	 * so state 11 builds a fresh RaceCanvas only when it is false.
	 */
	private static boolean raceReady;
	public static boolean introSeen = true;
	/**
	 * State left by the last switch; dialogs such as About, Exit and Help use it to go back to
	 * whichever menu opened them.
	 */
	private int previousState;
	/**
	 * Race kept alive across the pause menu so it can resume or restart; switchToState drops it
	 * when leaving the race for anything but the pause menu.
	 */
	private RaceCanvas raceScreen;
	/**
	 * Handle of the gallery music from SoundManager; the music is loaded only when this is 0.
	 */
	private int musicHandle;
	public static Image sharedImage;
	public static final int NUMBER_OF_BADGES = 3;
	public static final int NUMBER_OF_LEVELS = 6;
	/**
	 * One flag per level; the gallery lists a level's real title only when its flag is set.
	 */
	public static boolean unlocked[] = new boolean[6];
	/**
	 * Three best times per level, one per badge; saved and loaded in level order together with
	 * bestLapTimes.
	 */
	public static long bestTimes[][] = new long[6][3];
	public static long bestLapTimes[][] = new long[6][1];
	/**
	 * Lap count for each of the six levels, indexed like the other per-level arrays.
	 */
	public static byte nLaps[] = {
		1, 6, 8, 4, 3, 3
	};
	static Image fontImage;
	static Image smallFontImage;

	/**
	 * Runs once per MIDlet: sets up sound and text services, loads the saved settings, then picks
	 * the first state, which is the language menu (2) when no language is known, otherwise the
	 * sound prompt (1) if sound was on or the splash screen (3).
	 */
	public RacerMain() {
		instance = this;
		new SoundManager();
		new engine.TextWrapper();
		engine.TextWrapper.instance.loadLanguageHeader();
		loadSettings();
		engine.MenuScreen.layoutMode = 0;
		// With one language there is nothing to pick, so it is chosen without asking.
		if (engine.TextWrapper.langTexts.length == 1) {
			selectedLanguage = 0;
		}

		int firstState;
		if (selectedLanguage >= 0) {
			texts = engine.TextWrapper.instance.getLangTable(selectedLanguage);
			if (soundEnabled) {
				firstState = 1;
			}
			else {
				firstState = 3;
			}
		}
		else {
			firstState = 2;
		}

		switchToState(firstState);
	}

	/**
	 * Recreates the game if exit() cleared instance, then attaches this MIDlet's Display to
	 * TextWrapper only when it changed, followed by a repaint.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			new RacerMain();
		}

		Display display = Display.getDisplay(this);
		if (engine.TextWrapper.display != display) {
			engine.TextWrapper.instance.setDisplay(display);
			engine.TextWrapper.instance.requestRepaint();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean flag) throws MIDletStateChangeException {
		engine.TextWrapper.instance.setMidlet(this);
	}

	/**
	 * Runs destroyApp and clears instance, so a later startApp builds a new game from the saved
	 * settings.
	 */
	public static void exit() {
		if (instance != null) {
			try {
				instance.destroyApp(false);
			}
			catch (MIDletStateChangeException e) {
			}

			instance = null;
		}
	}

	/**
	 * Records the old and new state, clears the soft-key labels, then builds states 1 to 3
	 * directly or starts run() on a new thread for all others; in the threaded case switching
	 * stays true until run() finishes.
	 */
	public final void switchToState(int newState) {
		try {
			// A switch requested while another is still building is dropped, not queued.
			if (switching) {
				return;
			}

			switching = true;
			engine.TextWrapper.clearSoftLabels();
			previousState = state;
			state = newState;
			// Leaving the race for anything but the pause menu (20), or entering the main menu (4)
			// or the gallery (19), drops the race; 11 to 20 keeps it, while 11 to 24 or 20 to 4
			// frees it.
			if ((previousState == 11 && newState != 20)
					|| newState == 4
					|| newState == 19) {
				raceScreen = null;
			}

			switch (newState) {
			case 1:
				DialogPanel soundPrompt;
				(soundPrompt = new DialogPanel(false)).game = this;
				soundPrompt.setText(texts[5], 17);
				engine.TextWrapper.instance.addCommand(new Command(texts[0], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[1], Command.CANCEL, 0));
				screen = soundPrompt;
				switching = false;
			break;

			case 2:
				ScrollMenu scrollmenu1 = new ScrollMenu(false, false);
				Image flags;
				// The flag image holds five rows stacked vertically, so each row sprite is the
				// full width and a fifth of the height.
				if ((flags = loadImage(1)) != null) {
					scrollmenu1.rowIcon = new Sprite(flags, flags.getWidth(), flags.getHeight() / 5);
				}

				scrollmenu1.host = this;
				for (int i = 0; i < engine.TextWrapper.langTexts.length; i++) {
					scrollmenu1.addOption(engine.TextWrapper.langTexts[i], 0, 0);
				}

				// Preselects the language whose id shares its first two letters, ignoring case,
				// with the device locale; for example a locale starting with "de" matches an id
				// starting with "DE".
				String locale = System.getProperty("microedition.locale");
				scrollmenu1.selectedIndex = 0;
				if (locale != null && locale.length() >= 2) {
					// Every locale code is checked and the last match wins. The index is used
					// against langTexts and langNotes, so those arrays must line up with
					// langIds. If nothing matches, the first entry stays selected.
					for (int i = 0; i < engine.TextWrapper.langIds.length; i++) {
						if (!locale.substring(0, 2).toLowerCase().equals(engine.TextWrapper.langIds[i].substring(0, 2).toLowerCase())) {
							continue;
						}

						scrollmenu1.selectedIndex = i;
					}

				}
				// The OK label is the selected language's own note, so it reads correctly before
				// any string table is loaded.
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[scrollmenu1.selectedIndex], Command.OK, 0));
				screen = scrollmenu1;
				switching = false;
			break;

			case 3:
				screen = new SplashScreen();
				switching = false;
				// These statics set the menu colours and alignment that later screens draw with.
				engine.MenuScreen.textColor = 0x3086f0;
				engine.MenuScreen.highlightColor = 0x12d7b;
				engine.MenuScreen.frameColor = 0x314b74;
				engine.MenuScreen.alignMode = 0;
				engine.MenuScreen.shadowColor = 0x555555;
				engine.MenuScreen.backgroundColor = 0xdbf1fc;
			break;

			// switching stays true here; run() clears it once the new screen is set.
			default:
				(new Thread(this)).start();
			break;
			}

			// For threaded states run() sets the screen itself, so this only applies to the
			// synchronous cases.
			if (!switching) {
				engine.TextWrapper.instance.setScreen(screen);
			}
		}
		catch (Throwable throwable) {
			showError("RacerMain.switchToState()", throwable);
		}
	}

	/**
	 * Logs a screen that failed to build and shows the error dialog. Any key on it leads to the
	 * main menu (state -1).
	 */
	private void showError(String where, Throwable throwable) {
		engine.ErrorLog.logError(where, throwable);
		DialogPanel dialog1 = new DialogPanel(true);
		dialog1.setText(where + "\254" + throwable.getClass()
			+ ": " + throwable.getMessage()
			+ "\254" + "state: " + state, 0);
		engine.TextWrapper.instance.setScreen(dialog1);

		dialog1.game = this;
		switching = false;
		state = -1;
	}

	/**
	 * Builds the screen for the states handled off the UI thread. A wait dialog is shown first.
	 * Clearing switching at the end, or with the error dialog, re-enables input.
	 */
	public final void run() {
		try {
			DialogPanel dialog;
			(dialog = new DialogPanel(false)).setPaused(true);
			dialog.game = this;
			dialog.setText(texts[9], 3);
			screen = dialog;
			engine.TextWrapper.instance.setScreen(screen);
			// Yields so the wait dialog can be painted before the heavier screen is built.
			Thread.yield();
			ScrollMenu scrollmenu2;
			LevelMenu levelmenu3;
			DialogPanel dialog3;
			Image image;
			switch (state) {
			// Main menu with seven rows; handleInput case 4 maps rows 0 to 6 onto states 7, 12,
			// 18, 5, 14, 15 and 16.
			case 4:
				(scrollmenu2 = new ScrollMenu(true, false)).overlay = new Sprite(loadImage(3));
				scrollmenu2.addOption(texts[10], 0, 0);
				scrollmenu2.addOption(texts[11], 0, 0);
				scrollmenu2.addOption(texts[27], 0, 0);
				scrollmenu2.addOption(texts[13], 0, 0);
				scrollmenu2.addOption(texts[14], 0, 0);
				scrollmenu2.addOption(texts[15], 0, 0);
				scrollmenu2.addOption(texts[16], 0, 0);
				scrollmenu2.selectedIndex = menuChoice;
				scrollmenu2.host = this;
				// Reaching the main menu ends any race, so the next start builds a new one, and
				// the gallery position starts again from zero.
				raceReady = false;
				levelIndex = 0;
				engine.TextWrapper.instance.addCommand(new Command(texts[3], Command.OK, 0));
				screen = scrollmenu2;
			break;

			case 5:
			case 21:
				// Options menu, shared by the main menu (5) and the pause menu (21); addOption
				// returns each row's index, which handleInput compares with select.
				scrollmenu2 = new ScrollMenu(true, true);
				soundItem = scrollmenu2.addOption(texts[20], 1, soundEnabled ? 1 : 0);
				difficultyItem = scrollmenu2.addOption(texts[28], 2, difficulty);
				// The language row is offered only from the main menu, and only when more than one
				// language exists.
				if (state == 5 && engine.TextWrapper.langIds.length != 1) {
					languageItem = scrollmenu2.addOption(engine.TextWrapper.langExtras[selectedLanguage], 0, 0);
				}
				scrollmenu2.host = this;
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[selectedLanguage], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = scrollmenu2;
			break;

			case 7:
				(levelmenu3 = new LevelMenu(true)).main = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[3], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = levelmenu3;
			break;

			case 10:
				// Restart reuses the race kept from the pause menu; raceScreen is not null here
				// because 20 to 10 does not clear it.
				raceScreen.reset();
				screen = raceScreen;
			break;

			case 11:
				// Resumes the paused race when one is kept; otherwise, as after the main menu, a
				// new race is built for levelIndex.
				if (raceReady && raceScreen != null) {
					raceScreen.resumeRace();
				} else {
					raceScreen = new RaceCanvas(levelIndex);
					raceScreen.midlet = this;
				}
				raceReady = true;
				screen = raceScreen;
			break;

			case 12:
				(levelmenu3 = new LevelMenu(false)).main = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = levelmenu3;
			break;

			case 13:
				scrollmenu2 = new ScrollMenu(true, true);
				if ((image = loadImage(1)) != null) {
					scrollmenu2.rowIcon = new Sprite(image, image.getWidth(), image.getHeight() / 5);
				}

				for (int index = 0; index < engine.TextWrapper.langTexts.length; index++) {
					scrollmenu2.addOption(engine.TextWrapper.langTexts[index], 0, 0);
				}

				// Reopens on the language in use, and its note is the OK label.
				scrollmenu2.selectedIndex = selectedLanguage;
				scrollmenu2.host = this;
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[scrollmenu2.selectedIndex], Command.OK, 0));
				screen = scrollmenu2;
			break;

			case 14:
			case 22:
				(scrollmenu2 = new ScrollMenu(true, true)).setText(texts[85]);
				// Help topics texts[60] to texts[62]; each leads to a dialog with texts[63] to
				// texts[65] through states 27 to 29.
				for (int i = 0; i < 3; i++) {
					scrollmenu2.addOption(texts[60 + i], 0, 0);
				}

				scrollmenu2.host = this;
				// Coming back from state 28 or 29 highlights that option.
				switch (previousState) {
				case 28:
					scrollmenu2.selectedIndex = 1;
				break;
				case 29:
					scrollmenu2.selectedIndex = 2;
				break;
				}
				engine.TextWrapper.instance.addCommand(new Command(texts[3], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = scrollmenu2;
			break;

			case 15:
			case 23:
				(dialog3 = new DialogPanel(true)).setText("|8\254" + getAppProperty("MIDlet-Name")
					+ "\254V " + getAppProperty("MIDlet-Version") + "\254"
					+ texts[26], 17);
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = dialog3;
			break;

			case 16:
			case 25:
				(dialog3 = new DialogPanel(false)).setText(texts[7], 17);
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[0], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[1], Command.CANCEL, 0));
				screen = dialog3;
			break;

			case 18:
				(scrollmenu2 = new ScrollMenu(true, true)).selectedIndex = levelIndex;
				image = instance.loadImage(7);
				for (int i = 1; i < 6; i++) {
					if (unlocked[i]) {
						scrollmenu2.addOption(texts[30 + i - 1], 0, 0);
					} else {
						scrollmenu2.addOption(texts[29], 0, 1);
					}
				}
				// The head image is cut into a grid three frames wide and two high.
				scrollmenu2.setItem(new Sprite(image, image.getWidth() / 3, image.getHeight() / 2));
				scrollmenu2.host = this;
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[selectedLanguage], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = scrollmenu2;
			break;

			case 19:
				// Loads the gallery music once and keeps it until state 19 is left.
				if (musicHandle == 0) {
					musicHandle = SoundManager.loadSound("/girl.mid", (byte) 4);
				}
				(dialog3 = new DialogPanel(true)).setImage(loadImage(300 + levelIndex - 1));
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[3], Command.OK, 0));
				screen = dialog3;
				if (soundEnabled) {
					// A loop count of -1 is passed, so the music repeats while the picture is
					// shown.
					SoundManager.playSound(musicHandle, -1);
				}
			break;

			case 20:
				(scrollmenu2 = new ScrollMenu(true, false)).overlay = new Sprite(loadImage(3));
				scrollmenu2.addOption(texts[17], 0, 0);
				scrollmenu2.addOption(texts[18], 0, 0);
				scrollmenu2.addOption(texts[13], 0, 0);
				scrollmenu2.addOption(texts[14], 0, 0);
				scrollmenu2.addOption(texts[15], 0, 0);
				scrollmenu2.addOption(texts[19], 0, 0);
				scrollmenu2.addOption(texts[16], 0, 0);
				scrollmenu2.selectedIndex = menuChoice;
				scrollmenu2.host = this;
				// Opening the pause menu marks the race as resumable, so Resume (state 11)
				// continues it instead of building a new one.
				raceReady = true;
				engine.TextWrapper.instance.addCommand(new Command(texts[3], Command.OK, 0));
				screen = scrollmenu2;
			break;

			case 24:
				(dialog3 = new DialogPanel(true)).setText(texts[6], 17);
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[0], Command.OK, 0));
				engine.TextWrapper.instance.addCommand(new Command(texts[1], Command.CANCEL, 0));
				screen = dialog3;
			break;

			case 26:
				(dialog3 = new DialogPanel(true)).setText(texts[85], 17);
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = dialog3;
			break;

			case 27:
			case 28:
			case 29:
				(dialog3 = new DialogPanel(true)).setText(texts[63 + (state - 27)], 17);
				dialog3.game = this;
				engine.TextWrapper.instance.addCommand(new Command(texts[2], Command.CANCEL, 0));
				screen = dialog3;
			break;

			default:
			break;
			}
			// Every branch lands here, so an unknown state just shows the wait dialog again and
			// re-enables input.
			engine.TextWrapper.instance.setScreen(screen);
			switching = false;
		}
		catch (Throwable throwable) {
			showError("RacerMain.run()", throwable);
		}
	}

	/**
	 * Sends input to the current state: select is the item, and input holds the key bits, where
	 * 0x2000 or 0x100 confirms and 0x4000 goes back. When mode is false, the input is a change of
	 * highlight or value rather than a choice.
	 */
	public final void handleInput(int select, int input, boolean mode) {
		// Input arriving while a screen is still being built is discarded.
		if (switching) {
			return;
		}

		switch (state) {
		case -1:
			// In the error state any confirmed key leads to the main menu.
			if (!mode) break;
			switchToState(4);
		break;

		case 1:
			if (mode) {
				// Sound prompt: OK turns sound on, Back turns it off, and either goes on to the
				// splash screen.
				if ((input & 0x2000) != 0) {
					soundEnabled = true;
					switchToState(3);
					return;
				}

				if ((input & 0x4000) != 0) {
					soundEnabled = false;
					switchToState(3);
					return;
				}
			}
		break;

		case 2:
			// Moving the highlight only relabels the OK key with that language's note.
			if (!mode) {
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[select], Command.OK, 0));
				return;
			}
			if ((input & 0x2000) == 0 && (input & 0x100) == 0) {
				break;
			}
			// Confirming loads the chosen language's table and saves it, so the next start skips
			// this menu.
			selectedLanguage = select;
			texts = engine.TextWrapper.instance.getLangTable(selectedLanguage);
			// A name already set is kept; only a null name takes the default from texts[37].
			if (playerName == null) {
				playerName = texts[37];
			}
			saveSettings();
			if (state == 2) {
				if (soundEnabled) {
					switchToState(1);
				} else {
					switchToState(3);
				}
			} else {
				switchToState(5);
			}
		break;

		case 4:
			if (mode && ((input & 0x100) != 0 || (input & 0x2000) != 0)) {
				menuChoice = select;
				// Rows 0 to 6 go to level select, state 12, gallery, options, help, about and
				// exit; the row is kept in menuChoice.
				switch (select) {
				default:
				break;

				case 0:
					switchToState(7);
					break;
				case 1:
					switchToState(12);
					break;
				case 2:
					switchToState(18);
					break;
				case 3:
					switchToState(5);
					break;
				case 4:
					switchToState(14);
					break;
				case 5:
					switchToState(15);
					break;
				case 6:
					switchToState(16);
					break;
				}
				return;
			}
		break;

		case 5:
		case 21:
			if (mode) {
				if ((input & 0x4000) != 0) {
					saveSettings();
					if (state == 5) {
						switchToState(4);
					} else {
						switchToState(20);
					}
					return;
				}

				if (select == soundItem) {
					// Here input carries the new toggle value, where zero means off.
					if (input != 0) {
						soundEnabled = true;
						// Turning sound on applies the stored level again as volume; turning it
						// off sets volume 0 without losing difficulty.
						difficulty = SoundManager.setVolume(difficulty);
					} else {
						soundEnabled = false;
						SoundManager.setVolume(0);
					}
					return;
				}

				if (select == hintItem) {
					if (input != 0) {
						hintsEnabled = true;
					} else {
						hintsEnabled = false;
					}
					return;
				}

				if (select == vibrationItem) {
					if (input != 0) {
						vibrationEnabled = true;
					} else {
						vibrationEnabled = false;
					}
					return;
				}

				// The language row opens the language menu (13); its choice is saved when the
				// options menu is left with Back.
				if (select == languageItem && state == 5) {
					switchToState(13);
					return;
				}
			}
			else {
				// A value change arrives with mode false and the new value in input; for example
				// moving to 3 calls setVolume(3) and stores what it returns.
				if (select == difficultyItem) {
					difficulty = input;
					difficulty = SoundManager.setVolume(difficulty);
					return;
				}
			}
		break;

		case 7:
			if (mode) {
				if ((input & 0x4000) != 0) {
					switchToState(4);
					return;
				}

				// The chosen row becomes levelIndex; raceReady is false after the main menu, so
				// state 11 builds a new race for it.
				if ((input & 0x2000) != 0 || (input & 0x100) != 0) {
					levelIndex = select;
					switchToState(11);
					return;
				}
			}
		break;

		case 10:
		case 11:
			if (mode && ((input & 0x100) != 0 || (input & 0x2000) != 0)) {
				// During a race select carries the target state itself, so the race screen picks
				// where to go.
				switchToState(select);
				return;
			}
		break;

		case 12:
			if (mode) {
				// Any confirmed input closes this screen and returns to the main menu.
				switchToState(4);
				return;
			}
		break;

		case 13:
			if (!mode) {
				engine.TextWrapper.instance.addCommand(new Command(engine.TextWrapper.langNotes[select], Command.OK, 0));
				return;
			}
			// Confirm takes the new language and reloads texts; any other confirmed key returns to
			// options unchanged.
			if ((input & 0x2000) != 0 || (input & 0x100) != 0) {
				selectedLanguage = select;
				texts = engine.TextWrapper.instance.getLangTable(selectedLanguage);
				switchToState(5);
			} else {
				switchToState(5);
			}
		break;

		case 14:
		case 22:
			if (mode) {
				if ((input & 0x100) != 0 || (input & 0x2000) != 0) {
					// Rows 0, 1 and 2 open help dialogs 27, 28 and 29; Back returns to the main
					// menu or the pause menu by which help state is showing.
					switch (select) {
					default:
					break;

					case 0:
						switchToState(27);
						break;
					case 1:
						switchToState(28);
						break;
					case 2:
						switchToState(29);
						break;
					}
					return;
				}
				if ((input & 0x4000) != 0) {
					if (state == 14) {
						switchToState(4);
					} else {
						switchToState(20);
					}
					return;
				}
			}
		break;

		case 15:
		case 23:
		case 26:
		case 27:
		case 28:
		case 29:
			if (mode) {
				// Returning to previousState leaves this state in previousState, so help for topic
				// 28 reopens its menu with row 1 highlighted.
				switchToState(previousState);
				return;
			}
		break;

		case 16:
		case 25:
			if (mode) {
				if ((input & 0x2000) != 0) {
					// OK leaves the game; Back returns to the menu that asked.
					exit();
					return;
				}

				if ((input & 0x4000) != 0) {
					switchToState(previousState);
					return;
				}
			}
		break;

		case 18:
			if (mode) {
				if ((input & 0x2000) != 0 || (input & 0x100) != 0)
				 {
					// Locked rows ignore confirm; an open row r shows level r + 1.
					if (unlocked[select + 1]) {
						levelIndex = select + 1;
						switchToState(19);
					}
				} else
				if ((input & 0x4000) != 0) {
					switchToState(4);
					return;
				}
			}
		break;

		case 19:
			if (mode) {
				// Stops the music and stores the handle closeSound returns, so state 19 loads the
				// music again only when that handle is 0.
				SoundManager.stopAll();
				musicHandle = SoundManager.closeSound(musicHandle);
				// When raceReady is set this goes to state 12.
				if (raceReady) {
					switchToState(12);
				} else
				if (raceReady) {
					switchToState(4);
				} else {
					// Going back to the gallery lowers levelIndex to the row index again; for
					// example level 3 returns to row 2.
					levelIndex--;
					switchToState(18);
				}
				return;
			}
		break;

		case 20:
			if (mode && ((input & 0x100) != 0 || (input & 0x2000) != 0)) {
				menuChoice = select;
				// Rows 0 to 6 go to resume (11), restart (10), options (21), help (22), about
				// (15), quit race (24) and exit (25).
				switch (select) {
				default:
				break;

				case 0:
					switchToState(11);
					break;
				case 1:
					switchToState(10);
					break;
				case 2:
					switchToState(21);
					break;
				case 3:
					switchToState(22);
					break;
				case 4:
					switchToState(15);
					break;
				case 5:
					switchToState(24);
					break;
				case 6:
					switchToState(25);
					break;
				}
				return;
			}
		break;

		case 24:
			if (mode) {
				if ((input & 0x2000) != 0) {
					// Quitting the race frees its assets and resets the menu highlight; switching
					// to state 4 then drops raceScreen.
					menuChoice = 0;
					raceScreen.unloadAssets();
					switchToState(4);
					return;
				}

				if ((input & 0x4000) != 0) {
					switchToState(20);
					return;
				}
			}
		break;
		}
	}

	/**
	 * Reads a tagged resource fully in 256-byte chunks and decodes it; a missing resource gives a
	 * 10 by 10 red crossed image, so callers still get an image they can draw.
	 */
	final Image loadImage(int tag) {
		Image sprite;
		java.io.InputStream inputStream = null;
		java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
		byte buffer[] = new byte[256];
		try {
			// A SecurityException is logged and treated like a missing resource.
			inputStream = openResource(tag);
		}
		catch (SecurityException securityexception) {
			engine.ErrorLog.logError("inputStream = getResource(resource)",
					securityexception);
		}
		if (inputStream == null) {
			// placeholder: red crossed box for a missing resource
			sprite = Image.createImage(10, 10);
			Graphics g = sprite.getGraphics();
			g.setColor(0xff0000);
			g.drawRect(0, 0, 9, 9);
			g.drawLine(0, 0, 10, 10);
			g.drawLine(10, 0, 0, 10);
		}
		else {
			int count;
			try {
				count = 0;
				// A read error stops the loop silently, and whatever bytes were read are still
				// decoded.
				while ((count = inputStream.read(buffer, 0, buffer.length)) >= 0) {
					byteArrayOutputStream.write(buffer, 0, count);
				}
			}
			catch (IOException ioexception) {
			}
			try {
				inputStream.close();
			}
			catch (IOException ioexception) {
			}
			byte data[] = byteArrayOutputStream.toByteArray();
			sprite = Image.createImage(data, 0, data.length);
		}
		return sprite;
	}

	/**
	 * Maps numeric tags to resource paths: fixed tags for single images, and ranges where the
	 * offset becomes part of the name.
	 */
	final InputStream openResource(int tag) throws SecurityException {
		String s = "";
		switch (tag) {
		case 1:
			s = "/flags.png";
		break;
		case 2:
			s = "/fdglogo.png";
		break;
		case 3:
			s = "/logo.png";
		break;
		case 4:
			s = "/car.png";
			break;
		case 5:
			s = "/arrow.png";
			break;
		case 6:
			s = "/font2.png";
			break;
		case 7:
			s = "/girlheads.png";
			break;
		case 8:
			s = "/font3.png";
			break;
		case 10:
			s = "/pos.png";
			break;
		case 100:
			// Tags 100 to 103 give car0 to car3, the tag minus 100.
			s = "/car" + (tag - 100) + ".png";
		break;
		case 101:
			s = "/car" + (tag - 100) + ".png";
		break;
		case 102:
			s = "/car" + (tag - 100) + ".png";
		break;
		case 103:
			s = "/car" + (tag - 100) + ".png";
		break;
		case 110:
			s = "/finish.png";
			break;
		case 111:
			s = "/ranking.png";
			break;
		case 112:
			s = "/chaplet.png";
			break;
		case 113:
			s = "/tacho1.png";
			break;
		case 114:
			s = "/tacho2.png";
			break;
		case 115:
			s = "/light.png";
			break;
		case 116:
			s = "/particle.png";
			break;
		case 200:
			s = "/tilesetNew.png";
			break;
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
		case 308:
		case 309:
		case 310:
		case 311:
		case 312:
		case 313:
		case 314:
			// Tags 300 to 314 give girl0 to girl14; the same offset rule holds for prevs (400s)
			// and prevl (500s).
			s = "/girl" + (tag - 300) + ".png";
		break;
		case 400:
		case 401:
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
		case 407:
		case 408:
		case 409:
		case 410:
		case 411:
		case 412:
		case 413:
		case 414:
			s = "/prevs" + (tag - 400) + ".png";
		break;
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
		case 505:
		case 506:
		case 507:
		case 508:
		case 509:
		case 510:
		case 511:
		case 512:
		case 513:
		case 514:
			s = "/prevl" + (tag - 500) + ".png";
		break;
		}
		return getClass().getResourceAsStream(s);
	}

	/**
	 * Reads the store's last record in the same order saveSettings writes it; an empty store gets
	 * an empty record and defaults, and any failure while reading falls back to resetSettings.
	 */
	public static final void loadSettings() {
		RecordStore recordstore = null;
		ByteArrayInputStream bytearrayinputstream = null;
		DataInputStream datainputstream = null;
		try {
			recordstore = RecordStore.openRecordStore("BABERALLY2", true);
			// A first run adds an empty record so that resetSettings, and later saves, can
			// overwrite record 1.
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(null, 0, 0);
				resetSettings();
			} else {
				// The newest record is the one at the highest id; when it holds no data the
				// statics keep their initial values.
				byte abyte0[] = recordstore.getRecord(recordstore.getNumRecords());
				if (abyte0 != null) {
					bytearrayinputstream = new ByteArrayInputStream(abyte0);
					datainputstream = new DataInputStream(bytearrayinputstream);
					playerName = datainputstream.readUTF();
					soundEnabled = datainputstream.readBoolean();
					hintsEnabled = datainputstream.readBoolean();
					vibrationEnabled = datainputstream.readBoolean();
					difficulty = datainputstream.readInt();
					// The volume is set as soon as difficulty is read, and the value setVolume
					// returns replaces it.
					difficulty = SoundManager.setVolume(difficulty);
					selectedLanguage = datainputstream.readInt();
					for (int i = 0; i < NUMBER_OF_LEVELS; i++) {
						for (int j = 0; j < NUMBER_OF_BADGES; j++) {
							bestTimes[i][j] = datainputstream.readLong();
						}

						bestLapTimes[i][0] = datainputstream.readLong();
					}

					for (int k = 0; k < NUMBER_OF_LEVELS; k++) {
						unlocked[k] = datainputstream.readBoolean();
					}

					introSeen = datainputstream.readBoolean();
				}
			}
		}
		catch (IOException ioexception) {
			// On a read failure, fields read before it keep their loaded values, and reset
			// overwrites those it covers and saves.
			resetSettings();
		}
		catch (RecordStoreException recordstoreexception) {
			resetSettings();
		}
		catch (Exception exception) {
			resetSettings();
		}
		finally {
			if (datainputstream != null) {
				try {
					datainputstream.close();
				}
				catch (Exception ex) {
				}
			}

			if (bytearrayinputstream != null) {
				try {
					bytearrayinputstream.close();
				}
				catch (Exception ex) {
				}
			}

			if (recordstore != null) {
				try {
					recordstore.closeRecordStore();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Writes every saved field into one byte array, in exactly the order loadSettings reads it,
	 * and replaces the last record with it; failures are ignored, so nothing is saved then.
	 */
	public static final void saveSettings() {
		RecordStore recordstore = null;
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		try {
			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeUTF(playerName);
			dataoutputstream.writeBoolean(soundEnabled);
			dataoutputstream.writeBoolean(hintsEnabled);
			dataoutputstream.writeBoolean(vibrationEnabled);
			dataoutputstream.writeInt(difficulty);
			dataoutputstream.writeInt(selectedLanguage);
			for (int i = 0; i < NUMBER_OF_LEVELS; i++) {
				for (int j = 0; j < NUMBER_OF_BADGES; j++) {
					dataoutputstream.writeLong(bestTimes[i][j]);
				}

				dataoutputstream.writeLong(bestLapTimes[i][0]);
			}

			for (int k = 0; k < NUMBER_OF_LEVELS; k++) {
				dataoutputstream.writeBoolean(unlocked[k]);
			}

			dataoutputstream.writeBoolean(introSeen);
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			// The store is opened without creating it, so a save before loadSettings has made the
			// store and its record fails quietly.
			recordstore = RecordStore.openRecordStore("BABERALLY2", false);
			// Always overwrites the record with the highest id instead of adding one, so the store
			// keeps a single settings record.
			recordstore.setRecord(recordstore.getNumRecords(), abyte0, 0, abyte0.length);
		}
		catch (IOException ioexception) {
		}
		catch (RecordStoreException recordstoreexception) {
		}
		catch (Exception exception) {
		}
		finally {
			if (dataoutputstream != null) {
				try {
					dataoutputstream.close();
				}
				catch (Exception ex) {
				}
			}

			if (bytearrayoutputstream != null) {
				try {
					bytearrayoutputstream.close();
				}
				catch (Exception ex) {
				}
			}

			if (recordstore != null) {
				try {
					recordstore.closeRecordStore();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Restores defaults and saves them at once. selectedLanguage and introSeen are left as they are.
	 */
	public static final void resetSettings() {
		playerName = "Player 1";
		soundEnabled = true;
		difficulty = 4;
		hintsEnabled = false;
		vibrationEnabled = false;
		for (int i = 0; i < NUMBER_OF_LEVELS; i++) {
			for (int j = 0; j < NUMBER_OF_BADGES; j++) {
				// Default best times of 300000 and best lap of 180000 stay in place until a race
				// beats them.
				bestTimes[i][j] = 300000L;
			}

			bestLapTimes[i][0] = 180000L;
			unlocked[i] = false;
		}

		saveSettings();
	}

	// Draws text with the large bitmap font (or only measures it when g is null); returns the width.
	public static final int drawText(Graphics g, String s, int x, int y, int anchor) {
		// Empty or null text draws nothing and has width 0.
		if (s == null || s.length() == 0) {
			return 0;
		}
		// The center flag (anchor & 1) measures the string first by calling this method with g
		// set to null, then moves x left by half the width.
		if ((anchor & 1) != 0) {
			x -= drawText(null, s, 0, 0, 20) / 2;
		}
		// Glyphs are cut from the font image strip: i2 is the glyph's x offset and j2 its width,
		// all 21 pixels tall, drawn left to right from x.
		int width = 0;
		int length = s.length();
		for (int index = 0; index < length; index++) {
			char c = s.charAt(index);
			int i2 = 0;
			int j2 = 11;
			// Only A to Z and space have entries; for example "AB" draws A at x with width 13 and
			// B at x + 13 with width 11, width 24, and centred on 100 it starts at 88.
			switch (c) {
			case 65: // 'A'
				i2 = 0;
				j2 = 13;
				break;

			case 66: // 'B'
				i2 = 13;
				break;

			case 67: // 'C'
				i2 = 24;
				break;

			case 68: // 'D'
				i2 = 35;
				break;

			case 69: // 'E'
				i2 = 46;
				break;

			case 70: // 'F'
				i2 = 57;
				j2 = 8;
				break;

			case 71: // 'G'
				i2 = 65;
				break;

			case 72: // 'H'
				i2 = 76;
				j2 = 13;
				break;

			case 73: // 'I'
				i2 = 89;
				j2 = 7;
				break;

			case 74: // 'J'
				i2 = 99;
				j2 = 9;
				break;

			case 75: // 'K'
				i2 = 108;
				j2 = 12;
				break;

			case 76: // 'L'
				i2 = 120;
				j2 = 7;
				break;

			case 77: // 'M'
				i2 = 127;
				j2 = 19;
				break;

			case 78: // 'N'
				i2 = 146;
				j2 = 14;
				break;

			case 79: // 'O'
				i2 = 160;
				j2 = 12;
				break;

			case 80: // 'P'
				i2 = 172;
				j2 = 10;
				break;

			case 81: // 'Q'
				i2 = 182;
				j2 = 12;
				break;

			case 82: // 'R'
				i2 = 194;
				j2 = 10;
				break;

			case 83: // 'S'
				i2 = 204;
				j2 = 9;
				break;

			case 84: // 'T'
				i2 = 213;
				j2 = 8;
				break;

			case 85: // 'U'
				i2 = 221;
				break;

			case 86: // 'V'
				i2 = 232;
				j2 = 9;
				break;

			case 87: // 'W'
				i2 = 241;
				j2 = 14;
				break;

			case 88: // 'X'
				i2 = 255;
				j2 = 12;
				break;

			case 89: // 'Y'
				i2 = 267;
				j2 = 12;
				break;

			case 90: // 'Z'
				i2 = 279;
				j2 = 10;
				break;

			// A space advances 10 pixels; i2 of -1 stops it from being drawn.
			case 32: // ' '
				j2 = 10;
				i2 = -1;
				break;

			// Any other character has width 0, so it takes no room.
			default:
			{
				j2 = 0;
				i2 = 0;
				break;
			}
			}
			// With g null nothing is drawn and only the total width is counted.
			if (i2 >= 0 && g != null) {
				engine.MenuScreen.drawSprite(g, fontImage, i2, 0, j2, 21, x + width, y, 20);
			}
			width += j2;
		}

		return width;
	}

	// Draws text with the small bitmap font (or only measures it when g is null); returns the width.
	public static final int drawSmallText(Graphics g, String s, int x, int y, int anchor) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		// Anchor bit 1 centres and bit 8 right-aligns, both by measuring first with g null; for
		// example a 20-wide string right-aligned at 100 starts at 80.
		if ((anchor & 1) != 0) {
			x -= drawSmallText(null, s, 0, 0, 20) / 2;
		}
		else {
			if ((anchor & 8) != 0) {
				x -= drawSmallText(null, s, 0, 0, 20);
			}
		}
		int width = 0;
		int length = s.length();
		for (int index = 0; index < length; index++) {
			char c = s.charAt(index);
			int i2 = 4;
			// Here i2 is the width, normally 4, and j2 the x offset in the small font strip, 4
			// pixels per letter from 'A'; for example 'C' starts at 8.
			int j2 = (c - 65) * 4;
			switch (c) {
			case 73: // 'I'
				i2 = 2;
				break;

			case 74: // 'J'
				j2 -= 2;
				break;

			case 75: // 'K'
				j2 -= 2;
				i2 = 5;
				break;

			case 76: // 'L'
				j2--;
				i2 = 3;
				break;

			case 77: // 'M'
				j2 -= 2;
				i2 = 6;
				break;

			case 78: // 'N'
				i2 = 5;
				break;

			case 87: // 'W'
				j2++;
				i2 = 6;
				break;

			// Letters after 'N' sit one pixel further right, and from 'X' on three pixels further;
			// for example 'P' starts at 61 and 'X' at 95.
			default:
				if (c > 78) {
					j2++;
				}
				if (c >= 88) {
					j2 += 2;
				}
				break;
			}
			// Characters below 'A', such as space, get a negative offset; they are not drawn but
			// still advance 4 pixels.
			if (j2 >= 0 && g != null) {
				engine.MenuScreen.drawSprite(g, smallFontImage, j2, 0, i2, 6, x + width, y, 20);
			}
			width += i2;
		}

		return width;
	}


}
