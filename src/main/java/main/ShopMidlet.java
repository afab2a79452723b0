/*
 * Runs a mobile media shop: a startup task downloads the top catalogue, then key presses and
 * repaints drive a list browser with tabs, a context menu, previews and a basket. Both processKey
 * and paint read and write one set of static fields: current list, selection window, soft-key
 * labels, state number and busy flags. Background work runs in ShopMidlet instances that each
 * start their own thread, chosen by taskType, and report back by changing those same fields.
 * Ordering a download sends an SMS. Incoming SMS commands add entries to a basket that is kept in
 * a record store and expires after a week.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import network.ResourceHandle;
import network.ResourceLoader;
import text.TextFont;
import text.TextRenderer;
import mediamenu.MenuItem;
import mediamenu.MenuSection;

/**
 * Static members hold the whole UI model; an instance exists only to carry one background task
 * into run().
 */
public final class ShopMidlet implements Runnable, MessageListener {
	private static MenuSection currentList;
	/**
	 * Screen state: 0 intro, 1 list browsing, 4 download request in progress; setState turns 3, 7
	 * and 8 straight into 1 after building their list, so they are never left in place.
	 */
	private static int state;
	private static long stateStartTime = 0L;
	private static int screenWidth;
	private static int screenHeight;
	private static int softKeyHeight;
	private static String leftSoftLabel;
	private static String rightSoftLabel;
	private static String platform;
	private static int selectedIndex;
	/**
	 * Index of the first item drawn; drawList sets lastVisible to the count of items up to the
	 * last fully drawn row.
	 */
	private static int firstVisible;
	private static int lastVisible;
	private static MenuItem currentItem;
	private static Image offscreenImage;
	private static Image titleImage = null;
	private static boolean requestPending;
	private static long lastInputTime = System.currentTimeMillis();
	private static long requestTime;
	private static boolean loading = false;
	/**
	 * List, selection and scroll position saved before a message or confirmation replaces the
	 * view, so "back" can restore them.
	 */
	private static MenuSection savedList;
	private static int savedIndex;
	private static String message;
	private static boolean messageShown;
	private static Image softImage;
	private static int tabIndex = 0;
	private static int backgroundColor;
	private static int animFrequency;
	private static int savedFirstVisible;
	private static int listTop;
	private static Image tabsImage;
	private static Image title2Image;
	private static int tabCount;
	private static Image tabCurrentImage;
	private static Image[] tabImages;
	private static Image[] tabActiveImages;
	private static boolean menuOpen;
	private static int menuIndex;
	private static String[] menuItems;
	private static Hashtable basket;
	/**
	 * Incoming-SMS connection, opened once by the no-argument constructor; setState(1) reattaches
	 * messageListener to it.
	 */
	private static MessageConnection smsConnection;
	private static Image statusBarImage;
	private static Image statusBarRectImage;
	private static Image statusBarFillImage;
	private static int progress;
	private static boolean useAltPrices;
	private static String serverUrl;
	private static boolean busy;
	/**
	 * Id returned when the top list was loaded; ids from 0 up to it are treated as tabs, and
	 * higher ids as nested catalogue pages.
	 */
	private static int lastTopListId;
	/**
	 * Tab list that "back" returns to from a nested catalogue page.
	 */
	private static int returnListId;
	/**
	 * View and labels restored when the user leaves the basket or a new-item notice.
	 */
	private static MenuSection savedListPrev;
	private static MessageListener messageListener;
	private static Player player;
	private static boolean playing;
	private static Hashtable basketDates;
	private static boolean previewing;
	private static String loadingText;
	private static String savedLeftLabel;
	private static String savedRightLabel;
	private static Random random;
	/**
	 * Sign gives the tab slide direction; paint resets it to 0 once 400 ms pass, and tab keys are
	 * ignored until then.
	 */
	private static int scrollDelta;
	private static long scrollStartTime;
	private static Image contextIcon;
	private static Image introRect;
	private static Image introFill;
	private String command;
	/**
	 * Selects the branch of run(): -1 top list, 0 incoming command, 1 send SMS, 2 catalogue page,
	 * 3 audio preview, 4 image preview.
	 */
	private int taskType;
	private int contentType;
	private int contentId;
	private int offset;
	private String taskArg;
	private MenuItem contentItem;
	/**
	 * Shared key for every ResourceLoader call, so the pound key can cancel whichever download is
	 * open.
	 */
	private static final Object lock;
	private static MessageConnection smsSendConnection;
	public static String serverTag;
	private final Object syncLock = new Object();
	
	/**
	 * Loads the saved basket and the platform name, enters the intro state, picks the price set
	 * and server from the MCC property, then starts the top-list download through the no-argument
	 * constructor.
	 */
	public static void initialize(MIDlet midlet) {
		new MenuSection();
		loadBasket();
		platform = System.getProperty("microedition.platform");
		setState(0);
		String mcc = System.getProperty("System.MCC");
		// MCC 255 is Ukraine
		useAltPrices = mcc != null && mcc.equals("255");
		serverUrl = useAltPrices ? "http://ua.catalog.example/shop/" : "http://catalog.example/shop/";
		new ShopMidlet();
	}

	/**
	 * Called for key presses and also used as a tick, since the state 0 and 4 timers advance on
	 * any call; returns false only when the exit text on the right soft key is chosen.
	 */
	public static boolean processKey(int keyCode) {
		MenuItem selectedItem;
		switch (state) {
		case 0:
			if (stateStartTime == 0L)
				stateStartTime = System.currentTimeMillis();
			// At 1500 ms into the intro with an 80-pixel logo, progress is 1500*80/3000/2 = 20, so
			// the fill reaches half the logo at the three-second mark.
			if (introRect != null)
				progress = (int) ((System.currentTimeMillis() - stateStartTime) * (long) introRect.getHeight() / 3000L / 2L);
			// The intro ends only after three seconds and after the startup download has cleared
			// busy.
			if (System.currentTimeMillis() - stateStartTime > 3000L && !busy) {
				introRect = null;
				introFill = null;
				currentList = MenuSection.findById(1);
				selectFirstItem();
				loadResources();
				// waits for the startup catalogue request to finish
				while (busy) {
					System.out.println(" ");
				}
				setState(1);
			}
			break;
		case 4:
			// Progress starts at 50, where sendSms leaves it, and rises one step per 100 ms.
			progress = 50 + (int) (System.currentTimeMillis() - requestTime) / 100;
			if (System.currentTimeMillis() - requestTime > 10L) {
				// On the confirmation list (id -1) the item ordered is the one remembered in
				// currentItem, not a row of that list.
				selectedItem = currentList.getId() == -1 ? currentItem : currentList.getItem(selectedIndex);
				if (!requestPending) {
					message = null;
					requestPending = true;
					messageShown = false;
					// Starts task 1, which sends the order SMS; requestPending stops a second send
					// on the next tick.
					new ShopMidlet(selectedItem);
				} else {
					if (messageShown && state != 7) {
						currentList = savedList;
						setState(1);
					}
				}
			}
			break;
		default:
			break;
		}
		if (state == 0 || state == -1)
			return true;
		// While a list download runs, every key is swallowed; pound closes the shared loader and
		// clears busy, which run() checks before it uses the result.
		if (busy) {
			if (keyCode == Canvas.KEY_POUND) {
				ResourceLoader.close(lock);
				busy = false;
			}
			return true;
		}
		if (previewing) {
			if (keyCode == Canvas.KEY_POUND) {
				ResourceLoader.close(lock);
				previewing = false;
			}
			return true;
		}
		// During audio preview pound stops playback and restores the selection; 5 or star while
		// playing stops it and opens the purchase confirmation.
		if (playing) {
			if (keyCode == Canvas.KEY_POUND) {
				if (player != null)
					try {
						player.stop();
						player = null;
					} catch (Throwable throwable) {
					}
				player = null;
				playing = false;
				selectedIndex = savedIndex;
			}
			if (player != null && player.getState() == Player.STARTED
					&& (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_STAR)) {
				try {
					player.stop();
					player = null;
				} catch (Throwable throwable) {
				}
				playing = false;
				setState(3);
			}
			return true;
		}
		switch (state) {
		case 1:
			currentList.getItem(selectedIndex);
			// Keys 4 and 6 bypass the open menu so tabs can still switch; 2 and 8 move the
			// highlight with wrap-around at both ends.
			if (menuOpen
					&& keyCode != Canvas.KEY_NUM4
					&& keyCode != Canvas.KEY_NUM6) {
				if (keyCode == Canvas.KEY_NUM2) {
					if (menuIndex > 0) {
						menuIndex--;
					} else {
						menuIndex = menuItems.length - 1;
					}
				} else if (keyCode == Canvas.KEY_NUM8) {
					if (menuIndex < menuItems.length - 1) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
				} else if (keyCode == Canvas.KEY_POUND) {
					menuOpen = false;
					leftSoftLabel = "Опции";
					rightSoftLabel = "Далее";
				} else if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM5) {
					menuOpen = false;
					// menuItems is the option array that drawMenu last painted, so the chosen
					// index refers to what the user saw.
					String selectedMenuItem = menuItems[menuIndex];
					if (selectedMenuItem.equals("Выход")) {
						ContentExplorer.getInstance().exit();
					} else if (selectedMenuItem
							.equals("Условия и цены")) {
						message = new StringBuffer().append(
								useAltPrices?"[1] Стоимость рингтона, картинки или скринсейвера: 6 грн., игры: 16 грн., видеоклипа или MP3: 12 грн. |":"[1] Стоимость рингтона, картинки или скринсейвера: 0,99 у.е., игры: 3 у.е., видеоклипа или MP3: 2 у.е. |")
								.append("[2] Цены указаны без налогов |")
								.append("[3] При заказе контента вы автоматически регистрируетесь в TuneStar Lounge и соглашаетесь получать анонсы новых сервисов клуба |")
								.append("[4] Приложение обращается в интернет, при этом вы оплачиваете интернет соединение согласно тарифному плану вашего оператора, если телефон настроен правильно |")
								.append("[5] Точные стоимости вы можете узнать в службе поддержки по тел. ")
								.append(useAltPrices?"(000) 555-01-01.":"8-800-000-00-00.").toString();
						savedList = currentList;
						savedIndex = selectedIndex;
						savedFirstVisible = firstVisible;
						setState(7);
						currentList.setName("Условия и цены");
					} else if (selectedMenuItem.equals("Корзина")) {
						// The return view is saved only when the current view is not itself the
						// basket, the new-item notice or the empty-basket message, so leaving the
						// basket cannot return into one of those.
						if (currentList.getId() == -239
								|| (currentList.getName() != null && currentList
										.getName().equals("Внимание"))
								|| (state == 7 && message != null && message
										.equals("Корзина пуста"))) {

						} else {
							savedListPrev = currentList;
							savedLeftLabel = leftSoftLabel;
							savedRightLabel = rightSoftLabel;
						}
						showBasket();
					} else if (selectedMenuItem.equals("Скачать")) {
						setState(3);
					} else {
						if (selectedMenuItem.equals("Перейти в WAP")
								|| selectedMenuItem.equals("Скачать ")) {
							try {
								ContentExplorer.getInstance().platformRequest(
										currentList.getItem(selectedIndex)
												.getUrl());
							} catch (Throwable throwable) {
							}
							setState(1);
						} else if (selectedMenuItem.equals("Удалить")) {
							selectedItem = currentList
									.getItem(selectedIndex);
							basket.remove(selectedItem.getUrl());
							basketDates.remove(selectedItem.getUrl());
							saveBasket();
							showBasket();
						} else if (selectedMenuItem.equals("Выбрать")) {
							selectedItem = currentList
									.getItem(selectedIndex);
							String sectionName = selectedItem
									.getType();
							if (selectedItem.getCategory() == 11
									|| selectedItem.getCategory() == 12) {
								// Only a tab list is remembered as the return target, so backing
								// out of several nested pages lands on the tab.
								if (currentList.getId() <= lastTopListId)
									returnListId = currentList.getId();
								new ShopMidlet(selectedItem, sectionName,
										0);
							}
						}
						else if (selectedMenuItem.equals("Подробнее")) {
							savedList = currentList;
							savedIndex = selectedIndex;
							savedFirstVisible = firstVisible;
							message = currentList.getItem(selectedIndex).getDescription();
							showMessage(message, null, null, -2);
							setState(7);
							currentList.setName("Информация");
						} else if (selectedMenuItem
								.equals("Прослушать")) {
							playing = true;
							new ShopMidlet(currentList.getItem(selectedIndex), true);
						} else if (selectedMenuItem
								.equals("Просмотреть")) {
							previewing = true;
							new ShopMidlet(currentList.getItem(selectedIndex),
									1);
						}
					}
				}
			} else {
				// Number of rows in the visible window, used to keep the selection near the
				// middle.
				int maxVisibleItems = lastVisible - firstVisible;
				// Lists of selectable rows move the selection; lists whose isReady() is true, such
				// as message text, scroll the whole window instead.
				if (!currentList.isReady()) {
					if (keyCode == Canvas.KEY_NUM2 && selectedIndex > 0) {
						animFrequency = 50 + random.nextInt() % 30;
						// skips separator items (category 9)
						for (int i1 = selectedIndex - 1; i1 != -1; i1--)
							if (currentList.getItem(i1).getCategory() != 9) {
								selectedIndex = i1;
								break;
							}

						// Scrolls up once the selection is above the middle; with rows 0 to 6
						// visible (half is 3), moving to row 2 shifts firstVisible down by one.
						if (currentList.isLoaded()
								&& selectedIndex < firstVisible + (maxVisibleItems >> 1)
								&& firstVisible > 0)
							firstVisible--;
						lastInputTime = System.currentTimeMillis();
					}
					if (keyCode == Canvas.KEY_NUM8
							&& selectedIndex < currentList.getItemCount() - 1) {
						animFrequency = 50 + random.nextInt() % 30;
						for (int j1 = selectedIndex + 1; j1 != currentList
								.getItemCount(); j1++)
							if (currentList.getItem(j1).getCategory() != 9) {
								selectedIndex = j1;
								break;
							}

						// With firstVisible 0, lastVisible 6 and half 3, selecting row 4 exceeds
						// 6-3 and scrolls the window by one.
						if (currentList.isLoaded()
								&& selectedIndex > lastVisible - (maxVisibleItems >> 1)
								&& lastVisible < currentList.getItemCount() - 1)
							firstVisible++;
						lastInputTime = System.currentTimeMillis();
					}
				} else {
					if (keyCode == Canvas.KEY_NUM2 && firstVisible > 0) {
						firstVisible--;
						lastInputTime = System.currentTimeMillis();
					}
					if (keyCode == Canvas.KEY_NUM8
							&& lastVisible < currentList.getItemCount() - 1) {
						firstVisible++;
						lastInputTime = System.currentTimeMillis();
					}
				}
				if (currentList.getId() >= 0
						&& currentList.getId() <= lastTopListId && keyCode == Canvas.KEY_NUM4
						&& scrollDelta == 0) {
					// Wraps from the first tab to the last; tab n shows the list with id n+1.
					tabIndex = tabIndex > 0 ? tabIndex-1 : tabCount - 1;
					scrollDelta -= screenWidth;
					scrollStartTime = System.currentTimeMillis();
					currentList = MenuSection.findById(tabIndex + 1);
					setState(1);
				}
				if (currentList.getId() >= 0
						&& currentList.getId() <= lastTopListId && keyCode == Canvas.KEY_NUM6
						&& scrollDelta == 0) {
					tabIndex = tabIndex < tabCount - 1 ? tabIndex+1 : 0;
					scrollDelta += screenWidth;
					scrollStartTime = System.currentTimeMillis();
					currentList = MenuSection.findById(tabIndex + 1);
					setState(1);
				}
				// Select on the confirmation list starts the order; on the -2 message list it
				// opens the basket; on other negative lists except the basket it does nothing;
				// otherwise it opens the context menu at its first entry.
				if ((keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_STAR) && leftSoftLabel != null) {
					if (currentList.getId() == -1) {
						setState(4);
					} else if (currentList.getId() < 0
							&& currentList.getId() != -239) {
						if (currentList.getId() == -2)
							showBasket();
					} else {
						menuOpen = true;
						menuIndex = 0;
					}
				}
				if (keyCode == Canvas.KEY_POUND && rightSoftLabel != null) {
					// Leaving the basket or a new-item notice restores the view and labels saved
					// before entering them.
					if (currentList.getName() != null
							&& (currentList.getName().equals("Внимание") || currentList
									.getName().equals("Корзина"))) {
						currentList = savedListPrev;
						leftSoftLabel = savedLeftLabel;
						rightSoftLabel = savedRightLabel;
						firstVisible = 0;
						selectedIndex = 0;
						return true;
					}
						
					if (rightSoftLabel.equals(TextRenderer.textFor(5))
							|| rightSoftLabel.equals("Далее")) {
						// "Back" from a nested page returns to the recorded tab; on a tab the
						// right key advances to the next tab; on a negative list the saved list
						// comes back.
						if (currentList.getId() > lastTopListId) {
							currentList = MenuSection.findById(returnListId);
							firstVisible = 0;
							selectedIndex = 0;
						} else {
							if (currentList.getId() >= 0) {
								processKey(Canvas.KEY_NUM6);
								return true;
							}
							currentList = savedList;
							selectedIndex = savedIndex;
							firstVisible = savedFirstVisible;
						}
					} else if (rightSoftLabel.equals(TextRenderer.textFor(6))) {
						ContentExplorer.getInstance().exit();
						return false;
					} else {
						// Any other right label leaves the view unchanged, and setState(1) is
						// skipped.
						break;
					}
					setState(1);
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Rebuilds the basket view from storage: an empty basket shows a message, otherwise each entry
	 * becomes a row of list -239 named after its file.
	 */
	private static void showBasket() {
		Enumeration enumeration = null;
		loadBasket();
		if (basket.size() == 0) {
			message = "Корзина пуста";
			setState(7);
			currentList.setName("Корзина");
		} else {
			MenuSection basketList = new MenuSection(-239);
			for (enumeration = basket.keys(); enumeration.hasMoreElements();) {
				String url = (String) enumeration.nextElement();
				String fileName = (String) basket.get(url);
				// The category comes from the URL ending: images give 3, ".jad" gives 2, ".mp3",
				// ".mid" or ".mmf" give 0, anything else 7; for example "a.mid" becomes 0, which
				// later adds the listen option.
				int category = (url.endsWith(".png")
						|| url.endsWith(".jpg")
						|| url.endsWith(".jpeg") || url.endsWith(".gif")) ? 3 : (url.endsWith(".jad") ? 2 : ((url
						.endsWith(".mp3")
						|| url.endsWith(".mid") || url.endsWith(".mmf")) ? 0
						: 7));
				MenuItem entry = new MenuItem(category, fileName, null, null);
				entry.setUrl(url);
				basketList.addItem(entry);
			}

			currentList = basketList;
			setState(1);
			currentList.setName("Корзина");
		}
		firstVisible = 0;
		selectedIndex = 0;
	}

	/**
	 * Draws the current state; state 1 paints title, tabs, list, soft keys, then any menu, status
	 * bar or preview overlay on top, in that order.
	 */
	public static void paint(Graphics g) {
		switch (state) {
		case -1:
		case 0: {
			// Logo images load on the first intro frame; if they fail a plain waiting text is
			// shown instead.
			if (introRect == null) {
				try {
					introRect = Image.createImage("/introrect.png");
					introFill = Image.createImage("/introfill.png");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (introRect != null) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(introRect, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				// reveals the filled logo from the bottom as progress grows
				g.setClip(screenWidth - introRect.getWidth() >> 1,
						(screenHeight - introRect.getHeight() >> 1) + introRect.getHeight() - progress,
						introRect.getWidth(), screenHeight);
				g.drawImage(introFill, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			TextFont.prepare(-1);
			TextRenderer.draw(g, "Подождите", screenWidth >> 1,
					screenHeight - TextFont.heightOf(1) >> 1, 1, 1);
			return;
		}
		case 1: {
			int top = 0;
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (currentList.isShowTitle()) {
				int titleBottom = 0;
				if (titleImage != null) {
					g.drawImage(titleImage, 0, 0, 0);
					titleBottom = titleImage.getHeight();
					if (title2Image != null && currentList.getName() != null) {
						g.drawImage(title2Image, screenWidth - title2Image.getWidth() >> 1, titleBottom, 0);
						TextRenderer.draw(g, currentList.getName(), screenWidth >> 1, titleBottom + 1, 1, 1);
						titleBottom += title2Image.getHeight();
					}
				}
				top = titleBottom;
			} else {
				top += 2;
			}
			int elapsed;
			int slide;
			// tab switch animation lasts 400 ms
			if ((elapsed = (int) (System.currentTimeMillis() - scrollStartTime)) <= 400L && scrollDelta != 0) {
				// Slide grows linearly with time up to one tab width and takes the sign of
				// scrollDelta; at 200 ms with a 60-pixel tab it is 30.
				slide = (int) (elapsed * tabImages[tabIndex].getWidth() / 400L) * scrollDelta / Math.abs(scrollDelta);
			} else {
				scrollDelta = 0;
				slide = 0;
			}
			if (currentList.getId() >= 0 && currentList.getId() <= lastTopListId) {
				int shift = slide;
				int tabsTop = top;
				int gap = 0;
				int xOffset = 0;
				int heightShift = 0;
				int yOffset = 0;
				// Layout offsets are tuned for 240- and 176-pixel-wide screens; other widths get a
				// gap of 5 and halve the height difference of side tabs.
				if (screenWidth == 240) {
					xOffset = 3;
				} else if (screenWidth == 176) {
					yOffset = 2;
				} else {
					gap = 5;
					heightShift = 1;
				}
				int tabsHeight;
				if (tabsImage != null) {
					g.drawImage(tabsImage, 0, tabsTop, 0);
					tabsHeight = tabsImage.getHeight();
				} else {
					tabsHeight = tabImages[0].getHeight();
				}
				tabCurrentImage = tabActiveImages[tabIndex];
				int tabY = tabsTop + (tabsHeight - tabCurrentImage.getHeight() >> 1);
				int tabX = (tabCurrentImage.getWidth() >> 1) + (gap << 1);
				// Starting one tab width off makes the active tab move from the neighbour's slot
				// to the centre as slide reaches its full width.
				if (scrollDelta > 0) {
					shift -= tabCurrentImage.getWidth();
				} else if (scrollDelta != 0) {
					shift += tabCurrentImage.getWidth();
				}
				g.drawImage(tabCurrentImage, (screenWidth >> 1) + xOffset - shift, tabY, Graphics.HCENTER | Graphics.TOP);
				// Draws two neighbours on each side with wrap; for list 1 and four tabs, the right
				// side shows tabs 1 and 2 and the left side tabs 3 and 2.
				for (int n = 1; n < 3; n++) {
					int nextTab = (currentList.getId() - 1 + n) % tabCount;
					int prevTab = (currentList.getId() - 1 - n + tabCount) % tabCount;
					Image nextImage = tabImages[nextTab];
					Image prevImage = tabImages[prevTab];
					g.drawImage(nextImage, (screenWidth >> 1) + tabX + xOffset - shift,
							tabY + (tabCurrentImage.getHeight() - prevImage.getHeight() >> heightShift) + yOffset, 0);
					g.drawImage(prevImage, (screenWidth >> 1) - tabX + xOffset - shift,
							tabY + (tabCurrentImage.getHeight() - prevImage.getHeight() >> heightShift) + yOffset, Graphics.RIGHT | Graphics.TOP);
					tabX += nextImage.getWidth() + (gap << 1);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				top = tabsTop + tabsHeight + 3;
			}
			listTop = top;
			drawList(g, top);
			// Labels are recomputed each frame except while the right key shows the exit text set
			// after a failed startup load.
			if (rightSoftLabel == null || !rightSoftLabel.equals(TextRenderer.textFor(6))) {
				rightSoftLabel = currentList.getId() > 0 && currentList.getId() <= lastTopListId
						|| currentList.getName() != null && currentList.getName().equals("Внимание")
						? "Далее" : "Назад";
				if (!currentList.isReady()) {
					if (playing) {
						if (player != null && player.getState() == Player.STARTED) {
							leftSoftLabel = "Скачать";
							rightSoftLabel = "Назад";
						} else {
							leftSoftLabel = "";
							rightSoftLabel = "Отмена";
						}
					} else if (menuOpen) {
						leftSoftLabel = "Выбрать";
						rightSoftLabel = "Отмена";
					} else {
						leftSoftLabel = "Опции";
					}
				}
				if (previewing || busy) {
					leftSoftLabel = "";
					rightSoftLabel = "Отмена";
				}
				if (currentList.getId() == -1) {
					leftSoftLabel = TextRenderer.textFor(7);
				}
			}
			String left = leftSoftLabel;
			String right = rightSoftLabel;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(softImage, screenWidth >> 1, screenHeight - softKeyHeight, Graphics.HCENTER | Graphics.TOP);
			int labelY = screenHeight - softImage.getHeight() + (softImage.getHeight() - TextFont.heightOf(0) >> 1);
			if (left != null) {
				g.setClip(0, TextRenderer.getCanvasHeight() - softKeyHeight, screenWidth >> 1, softKeyHeight);
				TextRenderer.draw(g, left, screenWidth >> 2, labelY, 1, 0);
			}
			if (right != null) {
				g.setClip(screenWidth >> 1, TextRenderer.getCanvasHeight() - softKeyHeight, screenWidth >> 1, softKeyHeight);
				TextRenderer.draw(g, right, (screenWidth >> 2) + (screenWidth >> 1), labelY, 1, 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			// Options are rebuilt every frame from the selected item's category; drawMenu stores
			// them for processKey.
			if (menuOpen) {
				MenuItem item = currentList.getItem(selectedIndex);
				String[] options;
				if (currentList.getId() == -239) {
					options = new String[] { "Скачать ", "Удалить" };
				} else {
					Vector vector = new Vector();
					vector.addElement("Выход");
					vector.addElement("Условия и цены");
					vector.addElement("Корзина");
					if (item.getCategory() == 13) {
						vector.addElement("Подробнее");
					}
					if (item.getCategory() != 11 && item.getCategory() != 12 && item.getCategory() != 13) {
						if (item.getCategory() != 7) {
							vector.addElement("Скачать");
							if (item.getCategory() == 0) {
								vector.addElement("Прослушать");
							} else if (item.getCategory() != 1) {
								vector.addElement("Просмотреть");
							}
						} else {
							vector.addElement("Перейти в WAP");
						}
					} else {
						vector.addElement("Выбрать");
					}
					// options are shown in reverse order of insertion
					String[] reversed = new String[vector.size()];
					for (int n = vector.size() - 1; n >= 0; n--) {
						reversed[vector.size() - 1 - n] = (String) vector.elementAt(n);
					}
					options = reversed;
				}
				drawMenu(g, options);
			}
			if (busy || previewing) {
				drawStatus(g);
			}
			if (playing) {
				if (player != null) {
					if (player.getState() == Player.STARTED) {
						// equalizer-like bars while the preview plays
						g.setColor(4473924);
						g.fillRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 30, 100, 60);
						g.setColor(15658734);
						g.drawRect((screenWidth >> 1) - 50, (screenHeight >> 1) - 30, 100, 60);
						g.drawRect((screenWidth >> 1) - 49, (screenHeight >> 1) - 30 + 1, 98, 58);
						g.setColor(16777215);
						int centerX = screenWidth >> 1;
						for (int n = -3; n < 3; n++) {
							// Each of six bars divides the time by a different period around
							// animFrequency, plus random jitter, giving a height from 1 to 30
							// pixels.
							int bar = (int) ((System.currentTimeMillis() + random.nextInt() % 90) / (animFrequency + n * 5)
									% 30L);
							g.fillRect(centerX + n * 13, (screenHeight - 30 >> 1) + 3 + bar, 10, 30 - bar);
						}
						return;
					}
					drawStatus(g);
					return;
				}
				drawStatus(g);
				return;
			}
			break;
		}
		case 4:
			drawStatus(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the busy indicator: a frame, a clipped moving fill and the loadingText caption above
	 * it.
	 */
	private static void drawStatus(Graphics g) {
		g.drawImage(statusBarImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(statusBarRectImage, (screenWidth >> 1) + 10, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.VCENTER);
		g.setClip((screenWidth - statusBarRectImage.getWidth() >> 1) + 10, (screenHeight - statusBarRectImage.getHeight() >> 1) + 5,
				statusBarRectImage.getWidth(), statusBarRectImage.getHeight());
		// the fill image scrolls endlessly inside the bar
		int scroll = (int) (System.currentTimeMillis() / 100L) % statusBarFillImage.getWidth();
		g.drawImage(statusBarFillImage, (screenWidth - statusBarFillImage.getWidth() >> 1) + 10 - scroll - statusBarFillImage.getWidth(),
				(screenHeight - statusBarFillImage.getHeight() >> 1) + 5, 0);
		g.drawImage(statusBarFillImage, (screenWidth - statusBarFillImage.getWidth() >> 1) + 10 - scroll,
				(screenHeight - statusBarFillImage.getHeight() >> 1) + 5, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(statusBarRectImage, (screenWidth - statusBarRectImage.getWidth() >> 1) + 10,
				(screenHeight - statusBarRectImage.getHeight() >> 1) + 5, 0);
		TextRenderer.draw(g, loadingText, (screenWidth - statusBarRectImage.getWidth() >> 1) + 10,
				(screenHeight - statusBarRectImage.getHeight() >> 1) - TextFont.heightOf(2), 0, 2);
	}

	/**
	 * Sizes the menu to its widest option plus icon and padding, each row being icon height plus
	 * 8, and centres it on screen.
	 */
	private static void drawMenu(Graphics g, String[] options) {
		// Stored here because processKey acts on menuIndex against this array, so the menu must be
		// painted before keys can pick from it.
		menuItems = options;
		int w = 0;
		for (int i = 0; i < options.length; i++)
			if (TextFont.widthOf(options[i], 0) > w)
				w = TextFont.widthOf(options[i], 0);

		if (contextIcon == null)
			try {
				contextIcon = Image.createImage("/context.png");
			} catch (Throwable throwable) {
			}
		if (contextIcon != null)
			w += contextIcon.getWidth();
		w += 25;
		int h = options.length * (contextIcon.getHeight() + 8);
		int x = screenWidth - w >> 1;
		int y = screenHeight - h >> 1;
		g.setColor(0x444444);
		g.fillRect(x + 2, y + 2, w-3, h-3);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
		g.drawRect(x + 1, y + 1, w-2, h-2);
		x+=2;
		y+=2;
		w-=2;
		for (int i = 0; i < options.length; i++) {
			if (menuIndex == i) {
				g.setColor(0xaaaaaa);
				g.fillRect(x, y, w - 1, contextIcon.getHeight() + 4 + 1);
			}
			g.drawImage(contextIcon, x + 2, y + 2, 0);
			TextRenderer.draw(g, options[i], x + 4 + contextIcon.getWidth(), y + 4 + 3, 0, menuIndex == i ? 2 : 0);
			y += contextIcon.getHeight() + 8;
		}
	}

	/**
	 * Draws rows from firstVisible down until the soft-key area is passed, records lastVisible,
	 * and adds a scrollbar when not every item fits; returns the y below the last row.
	 */
	private static int drawList(Graphics g, int y) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!currentList.isReady()) {
			g.setColor(0);
			g.fillRect(4, y + 2, screenWidth - 8, screenHeight - y - softKeyHeight - 2);
		}
		int listY = y;
		int offset = 0;
		lastVisible = 0;
		currentList.rewind();
		int statusIconOffset = currentList.isLoaded() && !currentList.isReady() ? 3 : 0;
		int itemPad = screenWidth >> 6;
		int itemY = y + itemPad;
		try {
			while (currentList.hasMoreElements()) {
				MenuItem item = (MenuItem) currentList.nextElement();
				// Skipped rows still count in lastVisible, so it ends as an item index, not a
				// count of drawn rows.
				if (offset < firstVisible) {
					offset++;
					lastVisible++;
					continue;
				}
				// Author and name join as "author - name" when both are set, except for category 2
				// items.
				String label = new StringBuffer()
						.append(!isEmpty(item.getName()) && !isEmpty(item.getAuthor()) && item.getCategory() != 2
						? new StringBuffer().append(item.getAuthor()).append(" - ").toString() : "")
						.append(item.getName()).toString();
				Image icon = item.getIcon() != null && currentList.isReady() ? item.getIcon() : MenuItem.iconFor(item.getCategory());
				int fontSize = currentList.isReady() ? 2 : 0;
				int textHeight = !isEmpty(label) ? TextFont.heightOf(fontSize) : 0;
				boolean selectable = item.getCategory() != 9;
				int rowY = itemY;
				int rowWidth = screenWidth - 8 - statusIconOffset;
				// wide icons are drawn above the text instead of beside it
				boolean iconAbove = icon != null && icon.getWidth() > rowWidth >> 1 || isEmpty(label);
				int textOffset = icon != null && !iconAbove ? icon.getWidth() + 12 : 4;
				int contentHeight = !isEmpty(label) ? TextFont.heightOf(fontSize) : 0;
				if (icon != null) {
					if (iconAbove)
						contentHeight += icon.getHeight();
					else
						contentHeight = Math.max(icon.getHeight(), contentHeight);
				}
				int rowHeight = contentHeight + 3;
				boolean iconBeside = !iconAbove;
				int labelY = rowY + (selectable ? (iconBeside ? (rowHeight - textHeight >> 1) - 1 : 0) : 0) + 2;
				// The last row is clipped at the soft-key area when it would run into it.
				int clipHeight = rowHeight + rowY < screenHeight - softKeyHeight - (itemPad << 1) ? rowHeight
						: screenHeight - softKeyHeight - rowY;
				if (!currentList.isReady()) {
					g.setColor(12171705);
					g.drawLine(8, rowY + 1, rowWidth - 1, rowY + 1);
					if (offset == selectedIndex) {
						g.setColor(16752428);
						g.drawLine(8, rowY + 2, rowWidth - 1, rowY + 2);
					}
					g.setColor(offset == selectedIndex ? 13003776 : (offset & 1) == 0 ? 8855668 : 13258934);
					g.fillRect(8, rowY + 2, rowWidth - 8, rowHeight - 2);
					if (offset == selectedIndex) {
						g.setColor(16752428);
						g.drawLine(8, rowY + 2, rowWidth - 1, rowY + 2);
					}
				}
				g.setClip(4, rowY, rowWidth, clipHeight);
				if (icon != null) {
					int iconY = iconBeside ? labelY - (icon.getHeight() - textHeight >> 1)
							: iconAbove ? rowY + textHeight : rowY;
					g.drawImage(icon, (!iconAbove ? 4 : rowWidth - icon.getWidth() >> 1) + 4 + 2, iconY, 0);
				}
				if (!isEmpty(label)) {
					g.setClip(textOffset, rowY, rowWidth - textOffset - 4, clipHeight);
					int scrollX = 0;
					// the selected label scrolls back and forth when it does not fit
					if (TextFont.widthOf(label, fontSize) > rowWidth - textOffset - 8 && offset == selectedIndex) {
						// Overflow is how far the label exceeds the room, plus 4; the scroll
						// period is 200 ms per pixel of overflow.
						int overflow = TextFont.widthOf(label, fontSize) - (rowWidth - textOffset - 8) + 8 - 4;
						long cycle = overflow * 200;
						// The phase starts half a period in, so right after a key press the offset
						// is 0; it then moves to -overflow/2, and doubled below the text slides up
						// to the full overflow and back; 50 pixels take 10 seconds per cycle.
						scrollX = -(int) (overflow * ((System.currentTimeMillis() - lastInputTime + (cycle >> 1)) % cycle) / cycle)
								+ (overflow >> 1);
						if (scrollX > 0)
							scrollX = -scrollX;
					}
					// Unchecked category 10 rows get a cursor bar that blinks every 250 ms while
					// selected.
					if (item.getCategory() == 10 && !item.isChecked() && offset == selectedIndex && System.currentTimeMillis() % 500L < 250L)
						label = new StringBuffer().append(label).append('|').toString();
					TextRenderer.draw(g, label, textOffset + 4, labelY, 0, fontSize, scrollX << 1);
				}
				g.setClip(0, 0, screenWidth, screenHeight - softKeyHeight);
				itemY += rowHeight;
				// A row that crosses into the soft-key area is not counted as visible, and
				// markDone tells the list it needed more than one screen; a one-item list never
				// stops here.
				if (itemY > screenHeight - softKeyHeight && currentList.getItemCount() > 1) {
					lastVisible--;
					currentList.markDone(true);
					break;
				}
				offset++;
				lastVisible++;
			}
		} catch (Throwable throwable) {
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (currentList.isLoaded()
				&& (firstVisible != 0 || lastVisible != currentList.getItemCount())) {
			int scrollbarHeight = screenHeight - softKeyHeight - listY;
			// Thumb spans the visible share; with 20 items, 200 pixels, firstVisible 5 and
			// lastVisible 10 it covers 50 to 110.
			int thumbHeight = firstVisible * scrollbarHeight / currentList.getItemCount();
			int itemHeight2 = (lastVisible + (lastVisible == currentList.getItemCount() ? 0 : 1)) * scrollbarHeight / currentList.getItemCount();
			g.setColor(16777215);
			g.drawLine(screenWidth - 8, listY + 1, screenWidth - 8, scrollbarHeight + listY);
			g.fillRect(screenWidth - 10, listY + thumbHeight + 1, 5, itemHeight2
					- thumbHeight);
			g.setColor(8947848);
			int thumbLineY = listY + thumbHeight + (itemHeight2 - thumbHeight) / 2;
			g.drawLine(screenWidth - 9, thumbLineY, screenWidth - 7, thumbLineY);
			g.setColor(15658734);
			g.drawLine(screenWidth - 9, thumbLineY - 1, screenWidth - 7, thumbLineY - 1);
			// Extra grip lines appear only when the thumb is taller than 8 pixels.
			if (itemHeight2 - thumbHeight > 8) {
				g.setColor(8947848);
				g.drawLine(screenWidth - 9, thumbLineY - 3, screenWidth - 7, thumbLineY - 3);
				g.drawLine(screenWidth - 9, thumbLineY + 3, screenWidth - 7, thumbLineY + 3);
				g.setColor(15658734);
				g.drawLine(screenWidth - 9, thumbLineY - 4, screenWidth - 7, thumbLineY - 4);
				g.drawLine(screenWidth - 9, thumbLineY + 2, screenWidth - 7, thumbLineY + 2);
			}
		}
		return itemY;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}

	/**
	 * Every state change closes the context menu; states 3, 7 and 8 build a list and then call
	 * setState(1), so state ends at 1.
	 */
	private static void setState(int newState) {
		state = newState;
		menuOpen = false;
		switch (state) {
		case 0:
			break;

		case 1:
			if (currentList.isReady())
				firstVisible = 0;
			// Resets the selection when it is past the list's end or on a separator row.
			if (selectedIndex >= currentList.getItemCount()
					|| currentList.getItem(selectedIndex).getCategory() == 9)
				selectFirstItem();
			lastInputTime = System.currentTimeMillis();
			try {
				// Ensures back from the basket has a target, the first tab, before any other view
				// was saved.
				if (savedListPrev == null) {
					savedListPrev = MenuSection.findById(1);
					savedLeftLabel = "Опции";
					savedRightLabel = "Далее";
				}
				smsConnection.setMessageListener(messageListener);
			} catch (Throwable throwable) {
			}
			break;

		case 3:
			// Only lists of selectable rows supply the item; from a text list currentItem keeps
			// its earlier value.
			if (!currentList.isReady())
				currentItem = currentList.getItem(selectedIndex);
			String text = "";
			if (!isEmpty(currentItem.getDescription()))
				text = new StringBuffer().append(text).append("Описание:|")
						.append(currentItem.getDescription()).append(" | |").toString();
			text = new StringBuffer().append(text).append("Вы выбрали платный медиаэлемент. Для подтверждения заказа нажмите кнопку \"Скачать\". |Ознакомиться с ценами вы можете в разделе \"Условия и цены\". Телефон для справок: ").append(useAltPrices?"(000) 555-01-01.":"8-800-000-00-00.").toString();
			// The confirmation goes into list -1 with the item's icon as its first row; select
			// there moves to state 4.
			showMessage(text, currentItem.getIcon(), null, -1);
			savedList = currentList;
			savedIndex = selectedIndex;
			savedFirstVisible = firstVisible;
			currentList = MenuSection.findById(-1);
			setState(1);
			break;

		case 4:
			progress = 0;
			// Coming from the confirmation list or list 0 keeps the earlier saved view and item.
			if (currentList.getId() != -1 && currentList.getId() != 0) {
				currentItem = currentList.getItem(selectedIndex);
				savedList = currentList;
				savedIndex = selectedIndex;
				savedFirstVisible = firstVisible;
			}
			requestTime = System.currentTimeMillis();
			loading = false;
			requestPending = false;
			break;

		// The text in message is wrapped into list -2, shown as plain browsable text.
		case 7:
			showMessage(message, null, null, -2);
			currentList = MenuSection.findById(-2);
			setState(1);
			break;
		case 8:
			leftSoftLabel = TextRenderer.textFor(7);
			rightSoftLabel = TextRenderer.textFor(5);
			currentList = MenuSection.findById(-1);
			setState(1);
			break;

		default:
			break;
		}
	}

	/**
	 * Selects the first row that is not in category 9, or index 0 when the list is empty or has
	 * only separators.
	 */
	private static void selectFirstItem() {
		currentList.rewind();
		for (selectedIndex = 0; currentList.hasMoreElements();) {
			MenuItem item = (MenuItem) currentList.nextElement();
			if (item.getCategory() != 9)
				return;
			selectedIndex++;
		}

		selectedIndex = 0;
	}

	/**
	 * Wraps text to the screen width minus 20 using font 2, makes one row per line with an
	 * optional leading icon row, and registers the list under id for findById; the title argument
	 * is not read.
	 */
	private static void showMessage(String msg, Image icon, String title,
			int id) {
		Vector messageLines = TextRenderer.wrap(msg, screenWidth - 16 - 4, 2);
		Enumeration enumeration = messageLines.elements();
		MenuSection msgList = new MenuSection(id);
		msgList.markLoaded(true);
		if (icon != null) {
			MenuItem entry = new MenuItem("", "", null, null);
			entry.setIcon(icon);
			msgList.addItem(entry);
		}
		while (enumeration.hasMoreElements()){
			msgList.addItem(new MenuItem("", (String) enumeration.nextElement(), null, null));
		}
		// Clearing the left label disables select until paint assigns a new label.
		leftSoftLabel = null;
		MenuSection.register(msgList);
	}

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Opens the SMS listener on port 1314 on first use, then starts the top-list download (task
	 * -1).
	 */
	ShopMidlet() {
		if (smsConnection == null)
			try {
				smsConnection = (MessageConnection) Connector
						.open("sms://:1314", Connector.READ);
				messageListener = this;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		taskType = -1;
		new Thread(this).start();
	}

	/**
	 * Task 2 loads a catalogue page for the item's category and id, using section as the URL path
	 * segment.
	 */
	private ShopMidlet(MenuItem item, String section, int i) {
		contentType = item.getCategory();
		contentId = item.getId();
		taskArg = section;
		offset = 0;
		taskType = 2;
		new Thread(this).start();
	}

	private ShopMidlet(String command) {
		this.command = command;
		taskType = 0;
		new Thread(this).start();
	}

	private ShopMidlet(MenuItem item) {
		contentItem = item;
		taskType = 1;
		new Thread(this).start();
	}

	private ShopMidlet(MenuItem item, boolean play) {
		taskType = 3;
		new Thread(this).start();
	}

	private ShopMidlet(MenuItem item, int preview) {
		taskType = 4;
		new Thread(this).start();
	}

	/**
	 * Runs one background task per instance; results reach the UI only through the static fields.
	 */
	public final synchronized void run() {
		String requestURL = null;
		loadingText = "Загрузка...";
		switch (taskType) {
		case 2: {
			busy = true;
			String prefix = taskArg;
			String url = serverUrl;
			switch (contentType) {

			case 11:
				// "screensaver" pages are requested under the "animation" path; both branches ask
				// for 20 items from offset 0.
				if (prefix.equals("screensaver") || prefix.equals("picture")
						|| prefix.equals("video")) {
					if (prefix.equals("screensaver"))
						prefix = "animation";
					url = new StringBuffer().append(serverUrl).append(prefix)
							.append("/itemslist/?cid=").append(contentId)
							.append("&offset=").append(offset)
							.append("&llimit=").append(20).toString();
				} else {
					url = new StringBuffer().append(serverUrl).append(prefix)
							.append("/itemslist/?cid=").append(contentId)
							.append("&offset=").append(offset)
							.append("&llimit=").append(20).toString();
				}
				break;

			case 12:
				url = new StringBuffer().append(serverUrl).append(prefix)
						.append("/categorylist").toString();
				break;

			default:
				break;
			}
			requestURL = url;
		}
		// falls through: the list at requestURL is loaded below
		case -1: {
			busy = true;
			int listId = 0;
			if (requestURL == null)
				requestURL = new StringBuffer().append(serverUrl)
						.append("toplist").toString();
			try {
				// A previous download still open on the shared lock is closed first, since only
				// one can be active.
				if (ResourceLoader.exists(lock))
					ResourceLoader.close(lock);
				new ResourceLoader(lock, requestURL);
				ResourceHandle inputStream = ResourceLoader.open(lock);
				// busy is false here if the user pressed pound during the connect, so the result
				// is discarded.
				if (busy)
					listId = MenuSection.load(inputStream, taskArg);
				if (taskType == -1)
					lastTopListId = listId;
				else if (ResourceLoader.exists(lock) && busy) {
					selectedIndex = 0;
					firstVisible = 0;
					ResourceLoader.close(lock);
					currentList = MenuSection.findById(listId);
					setState(1);
				}
			} catch (Throwable t) {
				// Resources still load on failure so the error message can be drawn; at startup
				// the right key then shows the exit text.
				loadResources();
				savedList = currentList;
				savedIndex = selectedIndex;
				savedFirstVisible = firstVisible;
				message = "Интернет в телефоне не настроен или работает неправильно. |Проверьте настройки GPRS, убедитесь в наличии сети и повторите попытку позднее";
				showMessage(message, null, null, -1);
				setState(7);
				if (taskType == -1)
					rightSoftLabel = TextRenderer.textFor(6);
			}
			busy = false;
			break;
		}
		case 0: {
			// Shows a new-item notice with basket and next labels and stores the received record;
			// the same rule as the basket menu option decides whether the current view becomes the
			// return target.
			synchronized (syncLock) {
				if (currentList.getId() == -239
						|| (currentList.getName() != null && currentList
								.getName().equals("Внимание"))
						|| (state == 7 && message != null && message
								.equals("Корзина пуста"))) {

				} else {
					savedListPrev = currentList;
					savedLeftLabel = leftSoftLabel;
					savedRightLabel = rightSoftLabel;
				}
				
				message = "Получен новый медиаэлемент, перейти в корзину и скачать его? |Нажмите \"Корзина\" для загрузки элемента или \"Далее\" для продолжения работы с приложением";
				setState(7);
				currentList.setName("Внимание");
				leftSoftLabel = "Корзина";
				rightSoftLabel = "Далее";
				parseBasketRecord(command);
			}
			return;
		}
		case 1:
			loadingText = "Отправка СМС";
			sendDownloadRequest(contentItem);
			return;

		case 3:
			savedList = currentList;
			savedIndex = selectedIndex;
			savedFirstVisible = firstVisible;
			try {
				// A player is created once from the selected item's preview URL and reused until a
				// stop clears it.
				if (player == null)
					player = Manager.createPlayer(currentList.getItem(selectedIndex).getPreUrl());
				if (playing)
					player.start();
			} catch (Throwable e) {
				savedList = currentList;
				savedIndex = selectedIndex;
				savedFirstVisible = firstVisible;
				message = "Невозможно подключиться к серверу.| Возможно интернет в телефоне не настроен или сейчас не доступен. Попытайтесь еще раз или попробуйте позже. ";
				showMessage(message, null, null, -1);
				setState(7);
				playing = false;
				e.printStackTrace();
			}
			return;

		case 4: {
			MenuItem selectedItem = currentList.getItem(selectedIndex);
			try {
				String previewURL = selectedItem.getPreUrl();
				if (ResourceLoader.exists(lock))
					ResourceLoader.close(lock);
				new ResourceLoader(lock, previewURL);
				InputStream inputStream = ResourceLoader.open(lock);
				int length = 0;
				// Preview bytes fill a 16 KB buffer one at a time; reading ends at end of stream
				// or on any exception, and the bytes read so far are decoded.
				byte data[] = new byte[16384];
				try {
					int n;
					while ((n = inputStream.read()) != -1) {
						data[length] = (byte) n;
						length++;
					}
				} catch (Throwable t) {
					System.out.println(length);
				}

				selectedItem.setIcon(Image.createImage(data, 0, length));
				// After decoding, the image becomes the item's icon, and the confirmation opens if
				// the user did not cancel.
				if (ResourceLoader.exists(lock) && previewing) {
					ResourceLoader.close(lock);
					setState(3);
				}
			} catch (Throwable throwable) {
				savedList = currentList;
				savedIndex = selectedIndex;
				savedFirstVisible = firstVisible;
				message = "Невозможно подключиться к серверу.| Возможно интернет в телефоне не настроен или сейчас не доступен. Попытайтесь еще раз или попробуйте позже. ";
				showMessage(message, null, null, -1);
				setState(7);
				throwable.printStackTrace();
			}
			previewing = false;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Sends the order as "JB03 D <code> <platform>" to the item's phone number and shows a sent or
	 * failure message in either case, setting messageShown.
	 */
	private static synchronized void sendDownloadRequest(MenuItem content) {
		boolean success = sendSms(new StringBuffer().append("JB03 D ").append(content.getCode()).append(" ").append(platform).toString(), content.getPhone());
		if (success) {
			message = "Запрос отправлен. Выбранный вами медиаэлемент будет доставлен в \"Корзину\"";
			setState(7);
			messageShown = true;
		} else {
			message = TextRenderer.textFor(19);
			setState(7);
			messageShown = true;
		}
	}

	private static void loadResources() {
		try {
			int t = 0;
			try {
				// counts the top-level sections; the first missing one ends the loop
				for (t = 0; t < 20; t++) {
					MenuSection menuSec = MenuSection.findById(t + 1);
					if (!isEmpty(menuSec.getItem(0).getCode()) && !menuSec.getItem(0).isChecked())
						menuSec.getItem(0);
				}

			} catch (Throwable throwable) {
			} finally {
				tabCount = t;
			}
			softImage = Image.createImage("/soft.png");
			softKeyHeight = softImage.getHeight();
			statusBarImage = Image.createImage("/statusbar.png");
			statusBarRectImage = Image.createImage("/statusbarrect.png");
			statusBarFillImage = Image.createImage("/statusbarfill.png");
		} catch (Throwable e) {
		}
		if (titleImage == null)
			try {
				titleImage = Image.createImage("/title.png");
				title2Image = Image.createImage("/title2.png");
			} catch (Throwable throwable) {
			}
		if (tabsImage == null)
			try {
				tabsImage = Image.createImage("/tabs.png");
			} catch (Throwable throwable) {
			}
			
		try {
			// Tab images come in pairs, /tabN.png for neighbours and /tabNa.png for the active
			// tab, for N from 0 to 3.
			tabImages = new Image[4];
			tabActiveImages = new Image[tabImages.length];
			for (int j = 0; j < tabImages.length; j++) {
				tabImages[j] = Image.createImage(new StringBuffer().append("/tab").append(j).append(".png").toString());
				tabActiveImages[j] = Image.createImage(new StringBuffer().append("/tab").append(j).append("a.png").toString());
			}
		} catch (Throwable e) {
		}
		offscreenImage = Image.createImage(screenWidth, screenHeight);
		Graphics g = offscreenImage.getGraphics();
		g.setColor(1208011);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each incoming SMS is handed to an IncomingMessageHandler built with this instance.
	 */
	public final void notifyIncomingMessage(MessageConnection messageconnection) {
		new IncomingMessageHandler(this, messageconnection);
	}

	/**
	 * Opens the sending connection once and reuses it; progress steps to 20, 30 and 50 as the
	 * message is built and sent; any exception returns false.
	 */
	private static synchronized boolean sendSms(String text, String phone) {
		try {
			if (smsSendConnection == null)
				smsSendConnection = (MessageConnection) Connector.open("sms://4444");
			progress = 20;
			String address = new StringBuffer().append("sms://").append(phone).toString();
			TextMessage textMsg = (TextMessage) smsSendConnection.newMessage("text");
			textMsg.setAddress(address);
			progress = 30;
			textMsg.setPayloadText(text);
			smsSendConnection.send(textMsg);
			progress = 50;
			requestTime = System.currentTimeMillis();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Only texts starting with 'C' start a command task, with surrounding whitespace trimmed; the
	 * return value is 0 in every case.
	 */
	public static int handleCommand(String text) {
		switch (text.charAt(0)) {
		case 'C':
			new ShopMidlet(text.trim());
			break;

		default:
			break;
		}
		return 0;
	}

	/**
	 * Accepts records that begin with "CUS" or "CUW", stores url to file name plus a timestamp in
	 * milliseconds, and rewrites the store.
	 */
	private static boolean parseBasketRecord(String text) {
		if (!text.startsWith("CUS") && !text.startsWith("CUW"))
			return false;
		// the fourth character holds the length of the URL that follows
		int urlLen = text.charAt(3);
		try {
			// With a length char of 10, the URL is characters 4 to 13, one separator is skipped,
			// and the file name starts at index 15.
			String url = text.substring(4, urlLen + 4);
			String filename = new String(text.substring(urlLen + 4 + 1).getBytes(), "UTF-8");
			basket.put(url, filename);
			basketDates.put(url, new StringBuffer().append("").append(System.currentTimeMillis()).toString());
			saveBasket();
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes and rewrites the whole store, one record per entry holding URL, file name and
	 * timestamp as UTF strings; an empty basket leaves no store.
	 */
	private static void saveBasket() {
		try {
			RecordStore.deleteRecordStore("bask");
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		if (basket.size() > 0)
			try {
				RecordStore recordStore = RecordStore.openRecordStore("bask", true);
				Enumeration enumeration = null;
				for (enumeration = basket.keys(); enumeration.hasMoreElements();) {
					String url = (String) enumeration.nextElement();
					String fileName = (String) basket.get(url);
					String date = (String) basketDates.get(url);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					try {
						dos.writeUTF(url);
						dos.writeUTF(fileName);
						dos.writeUTF(date);
					} catch (Throwable throwable) {
					}
					recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				}

				recordStore.closeRecordStore();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
	}

	private static void loadBasket() {
		boolean basketFound = false;
		// Opening only a store that is already listed avoids creating an empty one.
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null) {
			for (int i = 0; i < recordStores.length; i++)
				if (recordStores[i].equals("bask")) {
					basketFound = true;
					break;
				}

		}
		if (basketFound)
			try {
				RecordStore recordStore = RecordStore.openRecordStore("bask", false);
				// Record ids start at 1; unreadable records are skipped, and entries already in
				// memory are not replaced.
				for (int i = 1; i <= recordStore.getNumRecords(); i++) {
					byte data[] = recordStore.getRecord(i);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					try {
						String url = dis.readUTF();
						String fileName = dis.readUTF();
						String strDate = dis.readUTF();
						// entries expire after seven days
						if (System.currentTimeMillis() - Long.parseLong(strDate.trim()) < 604800000L && !basket.containsKey(url)) {
							basket.put(url, fileName);
							basketDates.put(url, strDate);
						}
					} catch (Throwable t) {
					}
				}

				recordStore.closeRecordStore();
			} catch (Throwable t) {
				t.printStackTrace();
			}
	}

	static {
		backgroundColor = 14671839;
		animFrequency = 100;
		basket = new Hashtable();
		player = null;
		basketDates = new Hashtable();
		random = new Random();
		scrollDelta = 0;
		scrollStartTime = 0L;
		introRect = null;
		introFill = null;
		// One lock object for the whole class, so cancel and every download task refer to the same
		// loader.
		lock = new Object();
	}
}
