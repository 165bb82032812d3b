/*
 * Runs the game as a MIDlet: it owns the main canvas and starts it on the first startApp. It
 * caches images read from numbered pack resources, and stores up to five named saves in the
 * "GameHistory" record store. It also draws shared UI pieces: numbers taken from a digit strip, a
 * scroll or progress bar, and framed rounded panels. Each save record holds a UTF name, then an
 * int length, then a nested block of game fields. saveGame and loadSave must keep that field order
 * identical. saveGame relies on recordIds already filled by loadSaves, and it calls
 * loadSaves(true) again so the slot list reflects the write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TM extends MIDlet implements CommandListener
{
	public static final byte MODE_SINGLE = 1;
	public static final byte MODE_DEFAULT = 0;
	public static final byte ALT_MODE = 4;
	public static final byte CUR_MODE = 5;
	public static final short FRAME_DELAY = 60;
	public static final short ROW_HEIGHT = 7;
	/**
	 * Glyph height that drawNumber clips each digit to.
	 */
	public static final short ICON_SIZE = 7;
	public static final short TEXT_GAP = 6;
	public static final byte STATE_NONE = 1;
	public static final byte MAX_SLOTS = 4;
	/**
	 * One shared instance for every about form; commandAction matches it by identity.
	 */
	private static final Command backCommand = new Command("返回",Command.BACK, 1);
	public static final String helpText="\n\n操作说明\n主角行走或菜单指令健：\n导航键：\n“上”“下”“左”“右”或数字键“2”“4”“6”“8”\n攻击键：\n数字键“1”\n状态查看键：\n数字键“5”\n确认键：\n左软键\n弹出菜单键：\n左软键\n返回键：\n右软键\n";
	public static final String contactText="示例游戏发行公司发行\n客服电话：\n000-00000000\n公司网址：\nservice@publisher.example";
	public static final String storyText="    圣战--以名为“盖亚”的大陆为故事舞台，描绘了一位无名勇士奋力击退从黑暗深渊中向大陆伸出魔爪，一群以恶魔撒旦为首的邪恶亡灵的传奇篇章。游戏者需要在游戏中不断消灭亡灵，从而使自身的等级得到提升，同时收集近百种装备也是冒险目的之一，因为这样能使勇士的力量获得提升，营地中商店可以用来补充冒险所需，由于亡灵的巢穴需要用不同的特殊装备才能打开，因此冒险中如遇难题可以请教“先知”，战胜霸占着“光明圣堂”的恶魔撒旦将成为玩家最终所要完成的目标。\n游戏者在开始时可以设定勇士的职业，不同的职业使用不同的装备，游戏中存在上百种的武器装备，包括“剑”“杖”“甲”“靴”四大部分，收集珍贵强大的套系装备将令游戏者力量大增，体验更多乐趣。";
	
	public Form spareForm;
	public Form aboutForm;
	public Form introForm;
	public Form helpForm;
	/**
	 * When true, saveGame overwrites record recordId instead of choosing a slot by the canvas
	 * cursor.
	 */
	boolean hasRecord;
	/**
	 * Id of the record last read by loadSave or written by saveGame.
	 */
	int recordId;
	public boolean clampBar;
	public List optionList;
	public Image image;
	/**
	 * Holds alternating pairs: an even index has the name String and the next odd index has its
	 * Image, so every removal must take out both elements.
	 */
	Vector imageCache;
	public MainCanvas canvas;
	public int barLength;
	public String[] saveNames;
	public byte[] rawBytes;
	/**
	 * Filled by loadSaves with five entries; -1 marks an empty slot that saveGame fills with
	 * addRecord.
	 */
	public int[] recordIds;
	public int[] slotIndexes;
	public int savedCount = 0;
	public int progress;
	public int barX;
	public int barY;
	public int thumbSize;
	public int barTotal;
	public int lastPos;
	byte orientation;
	byte[] tempData;

	/**
	 * Only argument 300 reads /t.res, up to 15000 bytes, into tempData; any other value returns 1
	 * without reading. Any exception while reading returns -1.
	 */
	public int checkResource(int i){
		if(i!=300){
			return 1;
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/t.res"));
			tempData = new byte[15000];
			in.read(tempData);
			in.close();
			in=null;
			if(tempData==null) return -1;
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}
	//创建一个缓存来存储加载的图片以供重复使用
	public Image loadCachedImage(String file) {
		try {
			
			// Linear search over the even positions only, comparing names with compareTo.
			for (int i = 0; i < imageCache.size() / 2; i++) {
				if (((String) imageCache.elementAt(i * 2)).compareTo(file) == 0) {
					return (Image) imageCache.elementAt(i * 2 + 1);
				}
			}
			Image temp = null;
			// The name must be a decimal number and picks pack n/8+1; for example "17" gives
			// 17/8+1 = 3, which is resource "/3". A non-numeric name throws NumberFormatException,
			// which ends in the message and a null return.
			int n = Integer.parseInt(file);
			temp = loadPackImage("/" + (n / 8 + 1), file);
			imageCache.addElement(file);
			imageCache.addElement(temp);

			System.gc();
			return temp;
		} catch (Exception ex) {
			canvas.message = "需要重新进入游戏:(";
			return null;
		}

	}
	public boolean loadSaves(boolean force) {
		// Without force, a list that is already loaded is kept and the method reports false.
		if (!force && saveNames != null)
			return false;

		RecordStore history = null;

		try {
			history = RecordStore.openRecordStore("GameHistory", true);
			// The slot arrays are rebuilt at five entries on every successful call, so stale names
			// from deleted records do not remain.
			if (saveNames != null) {
				for (int i = 0; i < 5; i++)
					saveNames[i] = null;
				saveNames = null;
				System.gc();
			}
			recordIds = null;
			saveNames = new String[5];
			recordIds = new int[5];
			for (int j = 0; j < 5; j++) {
				recordIds[j] = -1;
				saveNames[j] = null;
			}
			savedCount = 0;
			if (history != null && history.getNumRecords() > 0) {
				int i = 0;
				// Only the leading UTF name of each record is read here. A sixth record indexes
				// past the five-slot arrays, and the catch then closes the store and returns
				// false.
				RecordEnumeration re = history.enumerateRecords(null, null, true);
				while (re.hasNextElement()) {
					int recordId = re.nextRecordId();
					byte[] raw = history.getRecord(recordId);

					recordIds[i] = recordId;
					ByteArrayInputStream bais = new ByteArrayInputStream(raw);
					DataInputStream dis = new DataInputStream(bais);
					saveNames[i] = dis.readUTF();
					i++;
					dis.close();
					dis = null;
				}
				savedCount = i;
				re.destroy();
			}
			history.closeRecordStore();
			return true;
		} catch (Exception rms) {
			try {
				history.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public boolean loadSave(int index) {
		RecordStore history = null;

		try {
			byte[] raw = null;

			// Opened without create, so a missing store throws and the method returns false.
			history = RecordStore.openRecordStore("GameHistory", false);
			if (history == null)
				return false;
			recordId = recordIds[index];
			raw = history.getRecord(recordIds[index]);

			ByteArrayInputStream bais = new ByteArrayInputStream(raw);
			DataInputStream recordStream = new DataInputStream(bais);
			
			// Skips the save name and reads the nested block by its stored length; fields below
			// must follow saveGame's write order exactly.
			recordStream.readUTF();
			raw = new byte[recordStream.readInt()];
			recordStream.read(raw);
			
			bais = new ByteArrayInputStream(raw);
			DataInputStream dis = new DataInputStream(bais);
			
			canvas.bestLevel   = dis.readByte();
			canvas.stage = dis.readInt();
			canvas.scrollX = dis.readInt();
			canvas.score = dis.readLong();
			canvas.moveCount = dis.readInt();
			canvas.mode2 = dis.readByte();
			
			for (int i = 0; i < canvas.flagBits.length; i++) {
				canvas.flagBits[i] = dis.readLong();
			}
			for (int i = 0; i < canvas.cardStates.length; i++) {
				canvas.cardStates[i] = dis.readByte();
			}
			byte listSize = dis.readByte();
			// Pairs are appended to canvas.inventory without clearing it first. The trailing
			// lastTick that saveGame writes is never read.
			for ( int i = 0; i < listSize; i++) {
				byte[] temp = new byte[2];
				temp[0] = dis.readByte();
				temp[1] = dis.readByte();
				canvas.inventory.addElement(temp);
			}
			canvas.player.layer = dis.readByte();
			canvas.player.variant = dis.readByte();
			canvas.player.side = dis.readChar();
			canvas.player.pos.left = dis.readShort();
			canvas.player.pos.top = dis.readShort();
			// speed is stored as a single byte, so values outside -128..127 do not survive a save.
			canvas.player.hitPoints = dis.readShort();
			canvas.player.dir = dis.readByte();
			canvas.player.pending = dis.readByte();
			canvas.player.speed = dis.readByte();
			canvas.player.index = dis.readByte();
			canvas.inMaze = dis.readBoolean();
			// The target position is set equal to the loaded position.
			canvas.player.targetPos.left = canvas.player.pos.left;
			canvas.player.targetPos.top = canvas.player.pos.top;

			dis.close();
			dis = null;
			raw = null;
			bais = null;
			System.gc();
			recordStream.close();
			recordStream = null;
			System.gc();
			history.closeRecordStore();
			return true;
		} catch (Exception rms) {
			try {
				history.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Matches by reference, not by name. Removing twice at the same index takes out the name and
	 * then the image, because the Vector shifts left after the first removal.
	 */
	public void removeImage(Image image) {

		for (int i = 0; i < imageCache.size() / 2; i++) {
			if (imageCache.elementAt(i * 2 + 1) == image) {
				imageCache.removeElementAt(i * 2);
				imageCache.removeElementAt(i * 2);
				System.gc();
				break;
			}
		}
	}

	public void removeImage(String file) {

		for (int i = 0; i < imageCache.size() / 2; i++) {
			if (((String) imageCache.elementAt(i * 2)).compareTo(file) == 0) {
				imageCache.removeElementAt(i * 2);
				imageCache.removeElementAt(i * 2);
				System.gc();
				break;
			}
		}
	}

	public void clearImage() {
		try {
			image = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the digit strip that drawNumber draws from.
	 */
	public void setImage(Image temp) {
		image = null;
		image = temp;
	}

	public boolean saveGame(String name) {
		RecordStore history = null;
		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream baosTemp = null;
		DataOutputStream dos = null;
		DataOutputStream dosTemp = null;
		byte[] raw = null;
		
		try {
			history = RecordStore.openRecordStore("GameHistory", true);

			// The outer stream holds the name and a length prefix; the inner stream builds the
			// block that prefix measures.
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(name);
			baosTemp = new ByteArrayOutputStream();
			dosTemp = new DataOutputStream(baosTemp);
			dosTemp.writeByte(canvas.bestLevel);
			dosTemp.writeInt(canvas.stage);
			dosTemp.writeInt(canvas.scrollX);
			dosTemp.writeLong(canvas.score);
			dosTemp.writeInt(canvas.moveCount);
			dosTemp.writeByte(canvas.mode2);
			for (int i = 0; i < canvas.flagBits.length; i++) {
				dosTemp.writeLong(canvas.flagBits[i]);
			}
			for (int i = 0; i < canvas.cardStates.length; i++) {
				dosTemp.writeByte(canvas.cardStates[i]);
			}
			// The count is cast to byte. Sizes above 127 become negative, so the loop writes no
			// pairs and loadSave reads none back.
			byte listSize = (byte)canvas.inventory.size();
			dosTemp.writeByte(listSize);
			for ( int i = 0; i < listSize; i++) {
				byte[] temp = (byte[])canvas.inventory.elementAt(i);
				dosTemp.writeByte(temp[0]);
				dosTemp.writeByte(temp[1]);
			}
			
			dosTemp.writeByte(canvas.player.layer);
			dosTemp.writeByte(canvas.player.variant);
			dosTemp.writeChar(canvas.player.side);
			dosTemp.writeShort(canvas.player.pos.left);
			dosTemp.writeShort(canvas.player.pos.top);
			dosTemp.writeShort(canvas.player.hitPoints);
			dosTemp.writeByte(canvas.player.dir);
			dosTemp.writeByte(canvas.player.pending);
			dosTemp.writeByte((byte)canvas.player.speed);
			dosTemp.writeByte(canvas.player.index);
			dosTemp.writeBoolean(canvas.inMaze);
			dosTemp.writeLong(canvas.lastTick);
			
			dosTemp.flush();
			raw = baosTemp.toByteArray();
			
			dos.writeInt(raw.length);
			dos.write(raw);
			dos.flush();
			baosTemp = null;
			dosTemp = null;
			raw = baos.toByteArray();
			// Slot choice: with hasRecord set, record recordId is overwritten. Otherwise the
			// cursor slot is used: -1 adds a new record, and any other id is overwritten. A null
			// recordIds throws, and the method returns false.
			if (hasRecord) {
				history.setRecord(recordId, raw, 0, raw.length);
			} else {
				if (recordIds[canvas.cursorIndex] < 0) {
					recordId = history.addRecord(raw, 0, raw.length);
				} else {
					recordId = recordIds[canvas.cursorIndex];
					history.setRecord(recordIds[canvas.cursorIndex], raw, 0, raw.length);
				}
			}
			baos.reset();
			history.closeRecordStore();
			// Reloads the names so the slot list shows the save just written.
			loadSaves(true);
			return true;
		} catch (Exception rms) {
			try {
				history.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public void setOrientation(int orientation) {
		this.orientation = (byte) orientation;
	}

	/**
	 * Digits are collected least significant first. Each is stored as (d+9)%10, so 1 to 9 become
	 * strip glyphs 0 to 8 and 0 becomes glyph 9. For example, 205 is stored as 4, 9, 1. Each glyph
	 * is 6 pixels wide, and a one-glyph clip window shows the strip shifted left by glyph*6.
	 */
	public void drawNumber(Graphics g, short offX, short offY, int num, boolean left) {
		int digit = 0;
		byte[] numArray = new byte[15];
		while (num >= 10) {
            numArray[digit++]=(byte) ((num + 10 - 1) % 10);
			
			num /= 10;
		}
		
		numArray[digit] = (byte) ((num + 10 - 1) % 10);
		
		int offsetX = 6;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		// With left set, the ones digit sits at offX and each higher digit is 7 pixels further
		// left. Otherwise the most significant digit starts at offX and each digit is 6 pixels to
		// the right. For example, 205 at offX 10 draws the strip at 4 so that glyph 1 shows the 2.
		if (left) {
			for (int i = digit; i >= 0; i--) {
				g.setClip(offX - i * offsetX - i, offY, offsetX, ICON_SIZE);
				g.drawImage(image, offX - i + (-numArray[i]-i) * offsetX, offY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			for (int j = 0; j <= digit; j++) {
				g.setClip(offX + j * offsetX, offY, offsetX, ICON_SIZE);
				g.drawImage(image, offX + (j - numArray[digit-j]) * offsetX, offY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Restores the caller's clip, which the per-digit clips replaced.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void startApp() {
		// Runs only while nothing is on screen, so a resume after pauseApp does not restart the
		// game.
		if (Display.getDisplay(this).getCurrent() == null) {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
	}

	/**
	 * Builds a fresh form but does not show it; the caller has to make it current. With type true
	 * it holds story, help and contact text; with false, contact text only.
	 */
	public void showAbout(String aboutName, boolean type) {
		aboutForm=null;
		aboutForm = new Form(aboutName);
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(backCommand);
		if (type) {
			aboutForm.append(storyText);
			aboutForm.append(helpText);
			aboutForm.append(contactText);
		} else {
			aboutForm.append(contactText);
		}
	}

	void exitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * The thumb length is lastPos*length/total with a floor of 4. For example, 5*60/20 = 15. A
	 * total of 0 makes this division throw.
	 */
	public void setupBar(int x, int y, int length, int lastPos, int total, boolean clamp) {
		progress = 0;
		barX = x;
		barY = y;
		barLength = length;
		this.lastPos = lastPos;
		barTotal = total;
		thumbSize = lastPos * length / total;
		if (thumbSize <= 4)
			thumbSize = 4;
		clampBar = clamp;
	}

	public void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	public void destroyApp(boolean uncond) {
	}

	/**
	 * A pack holds an unsigned-byte entry count, then count headers of (unsigned-byte id, short
	 * size), then the image data in header order. An id not in the pack is loaded from
	 * "/<name>.png" instead.
	 */
	public static Image loadPackImage(String res, String imageName) {
		DataInputStream input = null;
		input = new DataInputStream(res.getClass().getResourceAsStream(res));
		byte atBytes[] = null;
		int inTotal = 0;
		Image im = null;
		short inCrtSize = 0;
		if (imageName != null) {
			int inName = Integer.parseInt(imageName);

			try {
				int inNumber = input.readUnsignedByte();
				int i = 0;
				for (i = 0; i < inNumber; i++) {

					int inID = input.readUnsignedByte();
					inCrtSize = input.readShort();
					if (inID == inName)
						break;
					// Sums the sizes of entries before the match to give its offset within the
					// data area.
					inTotal += inCrtSize;
				}
				if (i >= inNumber) {

						input.close();
						input = null;
					im = Image.createImage("/" + imageName + ".png");
				} else {
					// Skips the remaining 3-byte headers plus the earlier data. For example, with
					// headers (3,100), (7,50), (9,80), id 7 stops at i=1 and skips (3-1-1)*3+100 =
					// 103 bytes.
					input.skipBytes((inNumber - i - 1) * 3 + inTotal);
					atBytes = new byte[inCrtSize];
					input.readFully(atBytes, 0, atBytes.length);
					im = Image.createImage(atBytes, 0, atBytes.length);

					atBytes = null;
						input.close();
						input = null;
				}
				System.gc();
				return im;
			} catch (Exception ex) {
				System.out.println("package :" + imageName + " " + inCrtSize + " " + ex.toString());
				return null;
			}
		}
		return null;
	}

	public void drawProgressBar(Graphics g) {
		//此处为每个进度条绘制的实现方法
		try {
			// Orientation 0 draws a vertical bar 4 pixels wide along y; any other value draws a
			// horizontal bar along x.
			if (orientation == 0) {
				g.setColor(0x620500);
				g.fillRect(barX, barY - 1, 4, barLength + 2);
				g.setColor(0xCE7436);
				g.drawRect(barX, barY, 3, barLength);
				g.drawRect(barX, barY - 1, 3, barLength + 2);
				g.setColor(0xFC6700);
				// Unless clamped, a vertical thumb that would pass the end is shortened to reach
				// barLength. For example, with length 60, total 20, thumb 15 and progress 16, the
				// offset is 48; 48+15 ≥ 62, so the height becomes 12. The horizontal branch has no
				// such check.
				if ( clampBar || (progress * barLength / barTotal) + thumbSize < barLength + 2) {
					g.fillRect(barX, barY + progress * barLength / barTotal , 4, thumbSize);
				} else {
					g.fillRect(barX, barY + progress * barLength / barTotal , 4, barLength - progress * barLength / barTotal);
				}
			} else {
				g.setColor(0x620500);
				g.fillRect(barX - 1, barY, barLength + 2, 4);
				g.setColor(0xCE7436);
				g.drawRect(barX, barY, barLength, 3);
				g.drawRect(barX - 1, barY, barLength + 2, 3);
				g.setColor(0xFC6700);
				g.fillRect(barX + progress * barLength / barTotal , barY, thumbSize, 4);
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Fills a black rounded box, then draws outlines inset by 1 and 3 pixels. The clip is left set
	 * to the box, so later drawing must reset it.
	 */
	public void drawRoundFrame(Graphics g, int x1, int y1, int width, int height, int arcWidth, int arcHeight) {
		g.setClip(x1, y1, width + 1, height + 1);
		g.setColor(0);
		g.fillRoundRect(x1, y1, width + 1, height + 1, arcWidth, arcHeight);
		g.setColor(0x889289);
		g.drawRoundRect(x1 + 1, y1 + 1, width - 2, height - 2, arcWidth, arcHeight);
		g.setColor(0xc7d3d3);
		g.drawRoundRect(x1 + 3, y1 + 3, width - 6, height - 6, arcWidth, arcHeight);
	}

	/**
	 * Same layered style as drawRoundFrame with a green fill and four outlines; the clip is also
	 * left set to the panel area.
	 */
	public void drawPanel(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.setClip(x, y, width + 2, height + 2);
		g.setColor(0x28430E);
		g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, arcWidth, arcHeight);
		g.setColor(0);
		g.drawRoundRect(x, y, width + 1, height + 1, arcWidth, arcHeight);
		g.setColor(0x8C9E92);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arcWidth, arcHeight);
		g.setColor(0);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, arcWidth, arcHeight);
		g.setColor(0xD7EEE8);
		g.drawRoundRect(x + 3, y + 3, width - 6, height - 6, arcWidth, arcHeight);

	}

	public void commandAction(Command com, Displayable dis) {
		// Only the back command on the about form has an effect: it returns the display to the
		// canvas.
		if (dis.equals(aboutForm)) {
			if (com == backCommand ) {
				Display.getDisplay(this).setCurrent(canvas);
			}
		}
	}
	/**
	 * Counts decimal digits by repeated division; for example, 205 gives 3. Any value below 10,
	 * including negatives, gives 1.
	 */
	public static final int digitCount(int num) {
        int count=1;
        while(num>=10)
        {
            num=num/10;
            count++;
        }
        return count;
    }
	public TM() {
		hasRecord = false;
		progress = 0 ;
		barX = 0;
		barY = 0;
		barLength = 0;
		lastPos = 0;
		barTotal = 0;
		thumbSize = 0;
		clampBar = false;
		tempData = null;
		imageCache = new Vector();
		// The canvas is created last and receives this MIDlet.
		canvas = new MainCanvas(this);

	}
}
