import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobilePet extends MIDlet implements Runnable {
	private int stageStart;
	private int stageMain;
	private int stageGallery;
	private int stageOptions;
	private int stageSleep;
	private int stageShop;
	private int stageBattle;
	private int stageHome;
	private int stageFeed;
	private int stageRecords;
	private int stageMenu;
	private int currentStage;
	private GameAssets gameContext;
	private SplashScreen splashScreen;
	public SplashScreen loadingScreen;
	private Pet resourceLoader;
	private PetCanvas menuScreen;
	private PetInfoCanvas homeScreen;
	private PetMenuCanvas introScreen;
	private HamsterFeedCanvas galleryScreen;
	private PlayGameCanvas optionsScreen;
	private SlotMachineCanvas sleepScreen;
	private RaceCanvas shopScreen;
	private ShopCanvas recordsScreen;
	private HelpCanvas feedScreen;
	private SplashLoader splashLoader;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;
	

	public void run() {
		try {
			// Wait until the loading screen is shown
			while (gameContext.display.getCurrent() != loadingScreen) {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
			}

			if (currentStage == stageStart) {
				gameContext.loadAssets();
				loadingScreen.backgroundImage = gameContext.backgroundImage;
				splashScreen = new SplashScreen("/splash.png", this, true);
				splashScreen.backgroundImage = gameContext.backgroundImage;
				splashScreen.backgroundColor = 0x99ccff;
				splashLoader = new SplashLoader(this, gameContext);
				splashLoader.start();
				gameContext.display.setCurrent(splashLoader);
			} else if (currentStage == stageMenu) {
				if (splashScreen != null) {
					splashScreen.release();
					splashLoader.stop();
					splashScreen = null;
					splashLoader = null;
					if (gameContext.runGc)
						System.gc();
				}
				
				resourceLoader = new Pet(gameContext);
				resourceLoader.load();
				resourceLoader.start();

				homeScreen = new PetInfoCanvas(this, resourceLoader, gameContext);
				introScreen = new PetMenuCanvas(this, resourceLoader, gameContext);
				galleryScreen = new HamsterFeedCanvas(this, resourceLoader, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				optionsScreen = new PlayGameCanvas(this, resourceLoader, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				sleepScreen = new SlotMachineCanvas(this, resourceLoader, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				shopScreen = new RaceCanvas(this, resourceLoader, gameContext, loadingScreen.getWidth(),
						loadingScreen.getHeight());
				recordsScreen = new ShopCanvas(this, resourceLoader, gameContext);
				feedScreen = new HelpCanvas(this, resourceLoader, gameContext);
				menuScreen = new PetCanvas(this, resourceLoader, gameContext);
				menuScreen.loadResources();
				menuScreen.updateSprite();
				menuScreen.startThread();
				gameContext.display.setCurrent(menuScreen);
			} else if (currentStage == stageMain) {
				introScreen.purgeResources();
				homeScreen.purgeResources();
				recordsScreen.purgeResources();
				releaseScreensExcept(currentStage);
				feedScreen.purgeResources();
				menuScreen.loadResources();
				menuScreen.updateSprite();
				menuScreen.startThread();
				gameContext.display.setCurrent(menuScreen);
			} else if (currentStage == stageSleep || currentStage == stageOptions ||
						currentStage == stageGallery || currentStage == stageShop) {
				introScreen.purgeResources();
				homeScreen.purgeResources();
				recordsScreen.purgeResources();
				menuScreen.purgeResources();
				feedScreen.purgeResources();
				releaseScreensExcept(currentStage);
				if (currentStage == stageSleep) {
					sleepScreen.loadImages();
					sleepScreen.resetGame();
					sleepScreen.startThread();
					gameContext.display.setCurrent(sleepScreen);
				} else if (currentStage == stageOptions) {
					optionsScreen.loadResources();
					optionsScreen.resetGame();
					optionsScreen.startThread();
					gameContext.display.setCurrent(optionsScreen);
				} else if (currentStage == stageGallery) {
					galleryScreen.loadImages();
					galleryScreen.resetGame();
					galleryScreen.startGameLoop();
					gameContext.display.setCurrent(galleryScreen);
				} else if (currentStage == stageShop) {
					shopScreen.loadImages();
					shopScreen.resetRace();
					shopScreen.startThread();
					gameContext.display.setCurrent(shopScreen);
				}
			} else if (currentStage == stageBattle) {
				introScreen.purgeResources();
				homeScreen.purgeResources();
				menuScreen.purgeResources();
				releaseScreensExcept(currentStage);
				feedScreen.purgeResources();
				recordsScreen.loadResources();
				gameContext.display.setCurrent(recordsScreen);
			} else if (currentStage == stageHome || currentStage == stageFeed) {
				menuScreen.purgeResources();
				recordsScreen.purgeResources();
				releaseScreensExcept(currentStage);
				feedScreen.purgeResources();
				introScreen.loadResources();
				homeScreen.loadResources();
				if (currentStage == stageFeed)
					gameContext.display.setCurrent(homeScreen);
				else
					gameContext.display.setCurrent(introScreen);
			} else if (currentStage == stageRecords) {
				menuScreen.purgeResources();
				recordsScreen.purgeResources();
				releaseScreensExcept(currentStage);
				introScreen.purgeResources();
				homeScreen.purgeResources();
				feedScreen.loadResources();
				feedScreen.selectedIndex = 0;
				gameContext.display.setCurrent(feedScreen);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void loadStage(int stage) {
		System.out.println((new StringBuffer()).append("Starting loading stage: ").append(stage).toString());
		currentStage = stage;
		gameContext.display.setCurrent(loadingScreen);
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void releaseScreensExcept(int stage) {
		if (stage != stageOptions)
			optionsScreen.purgeResources();
		if (stage != stageGallery)
			galleryScreen.releaseResources();
		if (stage != stageSleep)
			sleepScreen.releaseImages();
		if (stage != stageShop)
			shopScreen.unloadImages();
	}

	public final void openIntro() {
		if (introScreen.isResourcesPurged()) {
			loadStage(stageHome);
		} else {
			gameContext.display.setCurrent(introScreen);
		}

	}

	public final void openMenu() {
		if (menuScreen.isResourcesUnloaded()) {
			loadStage(stageMain);
			return;
		} else {
			gameContext.display.setCurrent(menuScreen);
		}
	}

	public final void openHome() {
		if (homeScreen.resourcesPurged()) {
			loadStage(stageFeed);
			return;
		} else {
			gameContext.display.setCurrent(homeScreen);
		}
	}

	public final void openFeed() {
		if (feedScreen.resourcesPurged()) {
			loadStage(stageRecords);
			return;
		} else {
			gameContext.display.setCurrent(feedScreen);
		}
	}

	public final void openGallery() {
		if (HamsterFeedCanvas.isEnabled()) {
			loadStage(stageGallery);
			return;
		} else {
			galleryScreen.startGameLoop();
			gameContext.display.setCurrent(galleryScreen);
			return;
		}

	}

	public final void openOptions() {
		if (optionsScreen.isPurged()) {
			loadStage(stageOptions);
			return;
		} else {
			optionsScreen.startThread();
			gameContext.display.setCurrent(optionsScreen);
			return;
		}
	}

	public final void openSleep() {
		if (sleepScreen.imagesReleased()) {
			loadStage(stageSleep);
			return;
		} else {
			sleepScreen.startThread();
			gameContext.display.setCurrent(sleepScreen);
			return;
		}
	}

	public final void openShop() {
		if (RaceCanvas.isAvailable()) {
			loadStage(stageShop);
			return;
		} else {
			shopScreen.startThread();
			gameContext.display.setCurrent(shopScreen);
			return;
		}
	}
	

	public final void openBattle() {
		if (recordsScreen.isPurged()) {
			loadStage(stageBattle);
			return;
		} else {
			gameContext.display.setCurrent(recordsScreen);
			return;
		}
	}

	public final void exitGame() {
		resourceLoader.suspend();
		showAds();
	}

	public final void resumeGame() {
		resourceLoader.reset();
		shopScreen.clearOnlineSchedule();
	}

	public final void showAds() {
		// the phone may end the MIDlet before the menu stage has loaded the pet
		if (resourceLoader != null) {
			resourceLoader.stop();
			if (menuScreen != null)
				menuScreen.stopThread();
			resourceLoader.save();
		}
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "true");
		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtEnd();
	}

	public final void onSplashDismissed(Canvas canvas) {
		if (canvas == splashScreen)
			loadStage(stageMenu);
	}

	public final void showSplash() {
		gameContext.display.setCurrent(splashScreen);
	}

    public void startMainApp() { }
    public void pauseMainApp() { }
    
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
        showAds();
    }

	public void constructorMainApp() {
		stageStart = 0;
		stageMain = 1;
		stageGallery = 2;
		stageOptions = 3;
		stageSleep = 4;
		stageShop = 5;
		stageBattle = 6;
		stageHome = 8;
		stageFeed = 9;
		stageRecords = 10;
		stageMenu = 12;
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
