/*
 * Turns one preloaded byte buffer into the game's text and number tables, and plays sounds and
 * tones for the game. load reads every table from game.midlet.tempData in a fixed order through
 * the read helpers. Each helper adds a weight to bytesRead and calls updateProgress, which turns
 * the running total into a loading percentage and repaints when it rises. game must be set before
 * load or any sound call, since each reads from it. playSound keeps one Sound and lets a higher
 * priority interrupt it.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;

public class ResourceLoader
{
    public int loadedCount;
    /**
     * Denominator for progress. The weights passed in load are summed into bytesRead and measured
     * against it.
     */
    public int totalBytes;
    public int bytesRead;
    public String title;
    public String version;
    public String[] titles;
    
    public String[][] tileNames;
    public String[][] spriteNames;
    public String[][] soundNames;
    public String[][] hintTexts;
    public String[][] dialogTexts;
    public String[][] textTable;
    public String[][] mapNames;
    public String[][] unitNames;
    public String[][] monsterNames;
    public String[][] effectNames;
    public String[][] skillNames;
    public String[][] battleTexts;
    public String[][] itemTexts;
    public String[][] classNames;
    public String[][] questTexts;
    public String[][] menuTexts;
    public String[][] scriptNames;
    public String[][] levelNames;

    public byte[][] mapLayers;
    public byte[][] tileFlags;
    public byte[][] collisionMaps;

    public short[][] unitStats;
    public short[][] itemStats;
    public short[][] paletteData;
    public short[][] frameData;
    public short[][] frameOffsets;
    public short[][] spawnData;
    public short[][] eventData;
    public short[][] triggerData;
    public short[][] animationData;
    public short[][] enemyData;

    public int[][] shopData;
    public int[][] expData;
    
    public byte[] rawData;
    public byte[] checksum;
    
    /**
     * Set at the start of load and cleared at its end. updateProgress does nothing while it is
     * false.
     */
    boolean loading;
    private Sound sound;
    public MainCanvas game;
    /**
     * Priority of the last sound started, volatile so a write in one thread is seen by another.
     */
    private volatile int lastSoundPriority;
    
    public ResourceLoader() {
        this.game = null;
        this.totalBytes = 32054;
        this.bytesRead = 0;
        this.loading = false;
        this.sound = null;
        this.lastSoundPriority = 0;
    }
    
    public void load() throws IOException {
        this.game.midlet.checkResource(300);
        this.loading = true;
        // Reads must follow the buffer's layout exactly, since reordering or resizing any table
        // shifts every value after it. Sizes are rows by columns, and the first number in each
        // call is only added to bytesRead.
        final DataInputStream data = new DataInputStream(new ByteArrayInputStream(this.game.midlet.tempData));
        this.game.setLoadingStage(2);
        this.title = this.readString(data);
        this.tileNames = this.readStringTable(data, 262, 8, 1);
        this.spriteNames = this.readStringTable(data, 206, 7, 1);
        this.soundNames = this.readStringTable(data, 86, 3, 1);
        this.hintTexts = this.readStringTable(data, 118, 4, 1);
        this.dialogTexts = this.readStringTable(data, 50, 2, 4);
        // titles is a flat array of 3 strings.
        this.titles = this.readStrings(data, 100, 1, 3);
        this.mapNames = this.readStringTable(data, 1662, 9, 1);
        this.unitNames = this.readStringTable(data, 148, 4, 1);
        this.monsterNames = this.readStringTable(data, 124, 3, 1);
        this.effectNames = this.readStringTable(data, 210, 7, 1);
        this.version = this.readString(data);
        this.textTable = this.readStringTable(data, 1844, 16, 1);
        this.skillNames = this.readStringTable(data, 1050, 24, 3);
        this.battleTexts = this.readStringTable(data, 1084, 24, 3);
        this.itemTexts = this.readStringTable(data, 648, 14, 3);
        this.classNames = this.readStringTable(data, 646, 14, 3);
        this.questTexts = this.readStringTable(data, 674, 14, 3);
        this.menuTexts = this.readStringTable(data, 80, 6, 1);
        this.unitStats = this.readShortTable(data, 168, 14, 6);
        this.mapLayers = this.readByteTable(data, 40, 5, 8);
        this.tileFlags = this.readByteTable(data, 70, 14, 5);
        this.itemStats = this.readShortTable(data, 80, 8, 5);
        this.paletteData = this.readShortTable(data, 16, 4, 2);
        this.frameData = this.readShortTable(data, 432, 24, 9);
        this.frameOffsets = this.readShortTable(data, 432, 24, 9);
        this.spawnData = this.readShortTable(data, 252, 14, 9);
        this.eventData = this.readShortTable(data, 252, 14, 9);
        this.triggerData = this.readShortTable(data, 252, 14, 9);
        this.scriptNames = this.readStringTable(data, 256, 5, 2);
        this.collisionMaps = this.readByteTable(data, 25, 5, 5);
        this.animationData = this.readShortTable(data, 30, 5, 3);
        this.levelNames = this.readStringTable(data, 428, 26, 1);
        this.enemyData = this.readShortTable(data, 110, 5, 11);
        this.shopData = this.readIntTable(data, 8, 2, 1);
        this.expData = this.readIntTable(data, 72, 6, 3);
        this.rawData = this.readBytes(data, 14, 1, 14);
        this.checksum = this.readBytes(data, 15, 1, 15);
        data.close();
        this.loading = false;
    }
    
    /**
     * Reads count single bytes. The weight goes to progress once, after all of them are read.
     */
    public byte[] readBytes(final DataInputStream dataInputStream, final int by, final int rows, final int count) throws IOException {
        final byte[] array = new byte[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readByte();
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Fills rows by cols values row by row, so the buffer holds each row's values next to each
     * other. The other table readers use the same order.
     */
    public byte[][] readByteTable(final DataInputStream dataInputStream, final int by, final int rows, final int cols) throws IOException {
        final byte[][] array = new byte[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                array[i][j] = dataInputStream.readByte();
            }
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Each value takes four bytes, read big-endian as DataInputStream does.
     */
    public int[] readInts(final DataInputStream dataInputStream, final int by, final int rows, final int count) throws IOException {
        final int[] array = new int[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readInt();
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    public int[][] readIntTable(final DataInputStream dataInputStream, final int by, final int rows, final int cols) throws IOException {
        final int[][] array = new int[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                array[i][j] = dataInputStream.readInt();
            }
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    public short[] readShorts(final DataInputStream dataInputStream, final int by, final int rows, final int count) throws IOException {
        final short[] array = new short[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readShort();
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Each value is a big-endian two-byte short.
     */
    public short[][] readShortTable(final DataInputStream dataInputStream, final int by, final int rows, final int cols) throws IOException {
        final short[][] array = new short[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                array[i][j] = dataInputStream.readShort();
            }
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * A two-byte length counts bytes, and the string holds length / 2 big-endian chars, so a
     * length of 10 gives 5 chars. Progress grows by the char count. Inside a table this comes
     * before the table adds its own weight.
     */
    public String readString(final DataInputStream dataInputStream) throws IOException {
        final short length = dataInputStream.readShort();
        final byte[] bytes = new byte[length];
        dataInputStream.read(bytes, 0, length);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        final DataInputStream charStream = new DataInputStream(byteArrayInputStream);
        final short charCount = (short)(length / 2);
        final char[] chars = new char[charCount];
        for (int i = 0; i < charCount; ++i) {
            chars[i] = charStream.readChar();
        }
        charStream.close();
        byteArrayInputStream.close();
        final String text = String.valueOf(chars);
        this.bytesRead += charCount;
        this.updateProgress();
        return text;
    }
    
    public String[] readStrings(final DataInputStream dataInputStream, final int by, final int rows, final int count) throws IOException {
        final String[] array = new String[count];
        for (int i = 0; i < count; ++i) {
            array[i] = this.readString(dataInputStream);
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    public String[][] readStringTable(final DataInputStream dataInputStream, final int by, final int rows, final int cols) throws IOException {
        final String[][] array = new String[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                array[i][j] = this.readString(dataInputStream);
            }
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Uses readUTF, where each string carries its own two-byte length and modified UTF-8 bytes,
     * unlike readString.
     */
    public String[] readUtfStrings(final DataInputStream dataInputStream, final int by, final int rows, final int count) throws IOException {
        final String[] array = new String[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUTF();
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Returns String rows typed as Object[][].
     */
    public Object[][] readUtfTable(final DataInputStream dataInputStream, final int by, final int rows, final int cols) throws IOException {
        final String[][] array = new String[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                array[i][j] = dataInputStream.readUTF();
            }
        }
        this.bytesRead += by;
        this.updateProgress();
        return array;
    }
    
    /**
     * Plays rawData, which load fills, so this needs a completed load.
     */
    public void playClip() {
        this.playSound(1, this.rawData, 1);
    }
    
    /**
     * Maps progress into 5..85 percent. 16027 of 32054 gives 5 + 40 = 45. The screen is repainted
     * only when the value rises above loadingPercent.
     */
    public void updateProgress() {
        // Reads made outside load leave the percentage unchanged.
        if (!this.loading) {
            return;
        }
        final short percent = (short)(5 + this.bytesRead * 80 / this.totalBytes);
        if (percent > this.game.loadingPercent) {
            this.game.loadingPercent = percent;
            this.game.repaintLoading();
        }
    }
    
    /**
     * Restarts the current sound with a loop count of 10. It does nothing before any sound has
     * been made.
     */
    public void restartSound() {
        if (this.sound != null) {
            this.sound.stop();
            this.sound.play(10);
        }
    }
    
    /**
     * Silent when settings[0] is 0. Otherwise it plays note 80 for 100 ms at volume 80, and any
     * failure is ignored.
     */
    public void playTone() {
        try {
            if (this.game.settings[0] == 0) {
                return;
            }
            Manager.playTone(80, 100, 80);
        }
        catch (Exception ex) {}
    }
    
    public void playSound(final int priority, final byte[] array, final int loops) {
        // A settings[0] of 0 makes playSound do nothing.
        if (this.game.settings[0] == 0) {
            return;
        }
        try {
            // An existing sound in state 0 is replaced only by a higher priority, so with
            // lastSoundPriority 2 a priority 1 call is dropped. In any other state, or with no
            // sound yet, a new Sound plays whatever the priority, and that priority becomes the
            // new bar.
            if (this.sound != null && this.sound.getState() == 0) {
                if (priority > this.lastSoundPriority) {
                    this.sound.stop();
                    this.sound.init(array, 1);
                    this.sound.setGain(255);
                    this.sound.play(loops);
                    this.lastSoundPriority = priority;
                }
            }
            else {
                this.sound = new Sound(array, 1);
                this.sound.setGain(255);
                this.sound.play(loops);
                this.lastSoundPriority = priority;
            }
        }
        catch (Exception ex) {
            // A failure resets the bar to 0, so the next call with any priority above 0 can
            // replace a sound in state 0.
            this.lastSoundPriority = 0;
        }
    }
    
    /**
     * Muting sets the gain to 0 and unmuting sets it to 255, the gain playSound uses. Any
     * exception is swallowed.
     */
    public void setMuted(final boolean muted) {
        try {
            if (muted && this.sound != null) {
                this.sound.setGain(0);
            }
            if (!muted) {
                this.sound.setGain(255);
            }
        }
        catch (Exception ex) {}
    }
    
    public void mute() {
        this.setMuted(true);
    }
}
