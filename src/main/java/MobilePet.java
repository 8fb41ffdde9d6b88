/*
 * Runs a pet game as a MIDlet and moves it between screens in numbered stages. loadStage stores
 * the target stage, shows the loading screen and starts a thread running run(), which waits for
 * that screen to be current. run() then frees the resources of the other screens, loads the
 * target's, and makes it current. The start stage loads shared assets and shows the splash loader,
 * and dismissing the splash leads to the setup stage, which builds the Pet and every screen. The
 * open methods show a screen at once while its resources are still loaded, and otherwise go
 * through loadStage.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobilePet extends MIDlet implements Runnable {
	/**
	 * Stage numbers compared by run(). constructorMainApp assigns 0 to 12 with gaps. They must
	 * stay distinct, because run() takes the first branch whose number matches.
	 */
	private int stageStart;
	private int stagePet;
	private int stageFeedGame;
	private int stagePlayGame;
	private int stageSlotMachine;
	private int stageRace;
	private int stageShop;
	private int stageMenu;
	private int stagePetInfo;
	private int stageHelp;
	private int stageSetup;
	/**
	 * Stage that the next run() pass builds. loadStage and constructorMainApp write it just before
	 * starting the thread that reads it.
	 */
	private int currentStage;
	private GameAssets gameContext;
	private SplashScreen splashScreen;
	/**
	 * Shown while every stage loads; run() also uses its width and height as the size of the four
	 * game canvases.
	 */
	public SplashScreen loadingScreen;
	private Pet pet;
	private PetCanvas petScreen;
	private PetInfoCanvas petInfoScreen;
	private PetMenuCanvas menuScreen;
	private HamsterFeedCanvas feedGameScreen;
	private PlayGameCanvas playGameScreen;
	private SlotMachineCanvas slotMachineScreen;
	private RaceCanvas raceScreen;
	private ShopCanvas shopScreen;
	private HelpCanvas helpScreen;
	private SplashLoader splashLoader;
	/**
	 * Settings passed to VservManager; startApp and exitGame each rebuild it with the same two
	 * keys.
	 */
	static Hashtable configHashTable;
	/**
	 * Set by the first startApp call that reaches VservManager, so later startApp calls return at
	 * once; no shown code clears it.
	 */
	static boolean isStartInstanceRunning;
	

	/**
	 * Thread body started by loadStage and constructorMainApp. Any exception ends the pass without
	 * a screen change, leaving the loading screen up.
	 */
	public void run() {
		try {
			// Wait until the loading screen is shown
			while (gameContext.display.getCurrent() != loadingScreen) {
				// Display.setCurrent may switch screens only after it returns, so this polls every
				// 10 ms; an interrupted sleep just polls again.
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
			}

			// The start stage gives the loaded background image to both splash screens and shows
			// the splash loader; no pet or pet screens exist yet.
			if (currentStage == stageStart) {
				gameContext.loadAssets();
				loadingScreen.backgroundImage = gameContext.backgroundImage;
				splashScreen = new SplashScreen("/splash.png", this, true);
				splashScreen.backgroundImage = gameContext.backgroundImage;
				splashScreen.backgroundColor = 0x99ccff;
				splashLoader = new SplashLoader(this, gameContext);
				splashLoader.start();
				gameContext.display.setCurrent(splashLoader);
			} else if (currentStage == stageSetup) {
				// The splash screen and its loader are released at most once, since both are
				// nulled here; gameContext.runGc decides whether a collection follows.
				if (splashScreen != null) {
					splashScreen.release();
					splashLoader.stop();
					splashScreen = null;
					splashLoader = null;
					if (gameContext.runGc)
						System.gc();
				}
				
				// The pet is built, loaded and started before any screen, because every screen
				// constructor receives it.
				pet = new Pet(gameContext);
				pet.load();
				pet.start();

				petInfoScreen = new PetInfoCanvas(this, pet, gameContext);
				menuScreen = new PetMenuCanvas(this, pet, gameContext);
				feedGameScreen = new HamsterFeedCanvas(this, pet, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				playGameScreen = new PlayGameCanvas(this, pet, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				slotMachineScreen = new SlotMachineCanvas(this, pet, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				raceScreen = new RaceCanvas(this, pet, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				shopScreen = new ShopCanvas(this, pet, gameContext);
				helpScreen = new HelpCanvas(this, pet, gameContext);
				petScreen = new PetCanvas(this, pet, gameContext);
				// Setup ends on the pet screen: it loads resources, refreshes its sprite and
				// starts its thread before it becomes current.
				petScreen.loadResources();
				petScreen.updateSprite();
				petScreen.startThread();
				gameContext.display.setCurrent(petScreen);
			} else if (currentStage == stagePet) {
				// The pet stage purges every other screen, with the four game canvases freed
				// through releaseScreensExcept, before the pet screen reloads.
				menuScreen.purgeResources();
				petInfoScreen.purgeResources();
				shopScreen.purgeResources();
				releaseScreensExcept(currentStage);
				helpScreen.purgeResources();
				petScreen.loadResources();
				petScreen.updateSprite();
				petScreen.startThread();
				gameContext.display.setCurrent(petScreen);
			} else if (currentStage == stageSlotMachine || currentStage == stagePlayGame ||
						currentStage == stageFeedGame || currentStage == stageRace) {
				// All four game stages share this path. The non-game screens are purged, and
				// releaseScreensExcept frees the three game canvases that are not the target. The
				// target then loads its images, resets and starts its loop.
				menuScreen.purgeResources();
				petInfoScreen.purgeResources();
				shopScreen.purgeResources();
				petScreen.purgeResources();
				helpScreen.purgeResources();
				releaseScreensExcept(currentStage);
				if (currentStage == stageSlotMachine) {
					slotMachineScreen.loadImages();
					slotMachineScreen.resetGame();
					slotMachineScreen.startThread();
					gameContext.display.setCurrent(slotMachineScreen);
				} else if (currentStage == stagePlayGame) {
					playGameScreen.loadResources();
					playGameScreen.resetGame();
					playGameScreen.startThread();
					gameContext.display.setCurrent(playGameScreen);
				} else if (currentStage == stageFeedGame) {
					feedGameScreen.loadImages();
					feedGameScreen.resetGame();
					feedGameScreen.startGameLoop();
					gameContext.display.setCurrent(feedGameScreen);
				} else if (currentStage == stageRace) {
					raceScreen.loadImages();
					raceScreen.resetRace();
					raceScreen.startThread();
					gameContext.display.setCurrent(raceScreen);
				}
			} else if (currentStage == stageShop) {
				// The shop stage starts no thread; it only loads the shop's resources and shows
				// it.
				menuScreen.purgeResources();
				petInfoScreen.purgeResources();
				petScreen.purgeResources();
				releaseScreensExcept(currentStage);
				helpScreen.purgeResources();
				shopScreen.loadResources();
				gameContext.display.setCurrent(shopScreen);
			} else if (currentStage == stageMenu || currentStage == stagePetInfo) {
				// Menu and pet-info load together, so openMenu and openPetInfo can later switch
				// between them without a loading stage.
				petScreen.purgeResources();
				shopScreen.purgeResources();
				releaseScreensExcept(currentStage);
				helpScreen.purgeResources();
				menuScreen.loadResources();
				petInfoScreen.loadResources();
				if (currentStage == stagePetInfo)
					gameContext.display.setCurrent(petInfoScreen);
				else
					gameContext.display.setCurrent(menuScreen);
			} else if (currentStage == stageHelp) {
				petScreen.purgeResources();
				shopScreen.purgeResources();
				releaseScreensExcept(currentStage);
				menuScreen.purgeResources();
				petInfoScreen.purgeResources();
				// Each help load puts selectedIndex back to 0.
				helpScreen.loadResources();
				helpScreen.selectedIndex = 0;
				gameContext.display.setCurrent(helpScreen);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Example: loadStage(6) sets currentStage to 6, and the new thread's run() takes the shop
	 * branch.
	 */
	public final void loadStage(int stage) {
		System.out.println("Starting loading stage: " + stage);
		currentStage = stage;
		gameContext.display.setCurrent(loadingScreen);
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Each game canvas has its own release method. Passing a non-game stage such as stagePet frees
	 * all four.
	 */
	public final void releaseScreensExcept(int stage) {
		if (stage != stagePlayGame)
			playGameScreen.purgeResources();
		if (stage != stageFeedGame)
			feedGameScreen.releaseResources();
		if (stage != stageSlotMachine)
			slotMachineScreen.releaseImages();
		if (stage != stageRace)
			raceScreen.unloadImages();
	}

	/**
	 * The open methods share one pattern: if the screen's resources are gone, they go through
	 * loadStage; otherwise the screen is shown directly. Game screens also restart their thread on
	 * the direct path.
	 */
	public final void openMenu() {
		if (menuScreen.isResourcesPurged()) {
			loadStage(stageMenu);
		} else {
			gameContext.display.setCurrent(menuScreen);
		}

	}

	public final void openPet() {
		if (petScreen.isResourcesUnloaded()) {
			loadStage(stagePet);
			return;
		} else {
			gameContext.display.setCurrent(petScreen);
		}
	}

	public final void openPetInfo() {
		if (petInfoScreen.resourcesPurged()) {
			loadStage(stagePetInfo);
			return;
		} else {
			gameContext.display.setCurrent(petInfoScreen);
		}
	}

	public final void openHelp() {
		if (helpScreen.resourcesPurged()) {
			loadStage(stageHelp);
			return;
		} else {
			gameContext.display.setCurrent(helpScreen);
		}
	}

	public final void openFeedGame() {
		// The test is a static method of HamsterFeedCanvas, not the instance. When it returns true
		// the full load stage runs; otherwise the existing canvas restarts its loop.
		if (HamsterFeedCanvas.isEnabled()) {
			loadStage(stageFeedGame);
			return;
		} else {
			feedGameScreen.startGameLoop();
			gameContext.display.setCurrent(feedGameScreen);
			return;
		}

	}

	public final void openPlayGame() {
		if (playGameScreen.isPurged()) {
			loadStage(stagePlayGame);
			return;
		} else {
			playGameScreen.startThread();
			gameContext.display.setCurrent(playGameScreen);
			return;
		}
	}

	public final void openSlotMachine() {
		if (slotMachineScreen.imagesReleased()) {
			loadStage(stageSlotMachine);
			return;
		} else {
			slotMachineScreen.startThread();
			gameContext.display.setCurrent(slotMachineScreen);
			return;
		}
	}

	public final void openRace() {
		// As in openFeedGame, a static RaceCanvas check chooses between the load stage and the
		// direct path.
		if (RaceCanvas.isAvailable()) {
			loadStage(stageRace);
			return;
		} else {
			raceScreen.startThread();
			gameContext.display.setCurrent(raceScreen);
			return;
		}
	}
	

	public final void openShop() {
		if (shopScreen.isPurged()) {
			loadStage(stageShop);
			return;
		} else {
			gameContext.display.setCurrent(shopScreen);
			return;
		}
	}

	/**
	 * Suspends the pet, then takes the normal exit path, which also stops and saves it.
	 */
	public final void hibernate() {
		pet.suspend();
		exitGame();
	}

	/**
	 * raceScreen is created only in the setup stage, so this relies on setup having run.
	 */
	public final void resetPet() {
		pet.reset();
		raceScreen.clearOnlineSchedule();
	}

	/**
	 * Stops the pet and the pet screen's thread before saving. It then builds a config table with
	 * the same keys as startApp and asks VservManager for its end view.
	 */
	public final void exitGame() {
		// the phone may end the MIDlet before the setup stage has loaded the pet
		if (pet != null) {
			pet.stop();
			if (petScreen != null)
				petScreen.stopThread();
			pet.save();
		}
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "true");
		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtEnd();
	}

	/**
	 * Only the splash screen advances to setup. The loading screen is built from the same class
	 * with this MIDlet, and the identity check ignores any other canvas.
	 */
	public final void onSplashDismissed(Canvas canvas) {
		if (canvas == splashScreen)
			loadStage(stageSetup);
	}

	public final void showSplash() {
		gameContext.display.setCurrent(splashScreen);
	}

    public void startMainApp() { }
    public void pauseMainApp() { }
    
    /**
     * Before VservManager.startMainApp is set, pausing does nothing here.
     */
    public void pauseApp() { 
        if(!VservManager.startMainApp)
        {
        return;
        }
        pauseMainApp(); 
    }
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        destroyMainApp(unconditional);
    }
    public void destroyMainApp(boolean unconditional) throws MIDletStateChangeException 
    {
        // this cleanup is the same regardless of whether the VservManager MIDlet is active or not
        exitGame();
    }

	/**
	 * Assigns the stage numbers and creates GameAssets bound to this MIDlet's Display. It shows a
	 * white loading screen and starts run() in the start stage.
	 */
	public void constructorMainApp() {
		stageStart = 0;
		stagePet = 1;
		stageFeedGame = 2;
		stagePlayGame = 3;
		stageSlotMachine = 4;
		stageRace = 5;
		stageShop = 6;
		stageMenu = 8;
		stagePetInfo = 9;
		stageHelp = 10;
		stageSetup = 12;
		currentStage = 0;
		gameContext = new GameAssets();
		gameContext.display = Display.getDisplay(this);
		loadingScreen = new SplashScreen("/loading.png", this, true);
		loadingScreen.backgroundColor = 0xffffff;
		gameContext.display.setCurrent(loadingScreen);
		currentStage = stageStart;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Once VservManager.startMainApp is set, calls go to startMainApp. Before that, only the first
	 * call shows VservManager's start view.
	 */
	protected void startApp() {
		if(VservManager.startMainApp)
        {
			startMainApp();
        	return;
        }

        if(isStartInstanceRunning)
            return;

        isStartInstanceRunning = true;

        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
	}
}
