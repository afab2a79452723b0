/*
 * Turns a tag stream into a two-level menu. load reads each "list" tag and the item tags after it
 * into a numbered MenuSection, and adds a "list" entry for it to a root section with id 0. All
 * sections sit in one static Vector that findById searches and register updates; the root is
 * appended last. While an item is parsed, it is marked checked if a record store named from its
 * code and phone exists. Each MenuSection also enumerates its own items through a cursor that
 * addItem advances, so a freshly filled section needs rewind before it is iterated.
 */
package mediamenu;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import text.TextRenderer;

public final class MenuSection implements Enumeration {

    /**
     * Created lazily by the no-argument constructor or by load; findById and register assume it
     * exists.
     */
    private static Vector sections;
    /**
     * Read in this order and passed as the name, phone and code constructor arguments.
     */
    private static final String itemKeys[] = {"name", "phone", "code"};
    private static final String attributeKeys[] = {"author", "description", "pre_url", "pic_url", "url", "demo", "id", "elements", "type"};

    private int id;
    private Vector items;
    private int position;
    private boolean showTitle;
    private static MenuSection rootSection;
    /**
     * Highest id handed to a stored list; lists get ids 1, 2, 3 in stream order.
     */
    private static int sectionCount;
    /**
     * A snapshot taken once; record stores created later do not affect the checked state of items
     * parsed afterwards.
     */
    private static String recordStoreNames[];
    private static boolean recordsLoaded = false;
    private boolean ready;
    private String name;
    private String section;
    private boolean loaded;

    /**
     * Also fills recordStoreNames, which parseItem reads. If load runs before any instance is
     * built this way, every item parse throws and load drops each item.
     */
    public MenuSection() {
        if(sections == null) {
            sections = new Vector();
            rootSection = new MenuSection(0);
        }
        if(!recordsLoaded) {
            recordStoreNames = RecordStore.listRecordStores();
            if(recordStoreNames == null)
                recordStoreNames = new String[0];
            recordsLoaded = true;
        }
    }

    /**
     * Returns record 1 of the item's store, decoded with the platform default charset. A missing
     * store or record gives null; the finally block closes the store again and ignores any error.
     */
    private static String readRecord(MenuItem item) {
        String recordStoreName = storeName(item);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            byte data[] = store.getRecord(1);
            store.closeRecordStore();
            return new String(data);
        }
        catch(Throwable throwable) {
            return null;
        }
        finally {
            try {
                store.closeRecordStore();
            }
            catch(Throwable throwable) { }
        }
    }

    public MenuSection(int id) {
        this.id = id;
        items = new Vector();
        position = 0;
        showTitle = true;
    }

    /**
     * Expects the first tag to be a list tag. Each pass reads item tags until the next "list" tag,
     * stores or skips the list, then moves on. At end of input readTag returns an empty array and
     * tagName throws. The one-byte marker still lets the current list be stored, and the loop then
     * ends in the outer catch.
     */
    public static int load(InputStream stream, String sectionType) {
        if(sections == null) {
            sections = new Vector();
            rootSection = new MenuSection(0);
        }
        try {
            TagReader tagReader = new TagReader(stream);
            byte tag[] = tagReader.readTag();
            try {
                do {
                    String section;
                    if(sectionType == null)
                        section = TagReader.findAttribute(tag, "section");
                    else
                        section = sectionType;
                    // The result is unused, but a missing or non-numeric num attribute throws,
                    // which ends loading for this list and every later one.
                    Integer.parseInt(TagReader.findAttribute(tag, "num"));
                    // The id is chosen before the skip test below, so after a skipped list the
                    // next stored list reuses the same id.
                    MenuSection list = new MenuSection(sectionCount + 1);
                    // items follow the section tag until the next "list" tag
                    byte nextTag[];
                    try {
                        while(!TagReader.tagName(nextTag = tagReader.readTag()).equals("list")) {
                            try {
                                // A malformed item is dropped alone; the rest of the list
                                // continues.
                                list.addItem(parseItem(nextTag, false));
                            }
                            catch(Throwable throwable) { }
                        }
                    }
                    catch(Throwable throwable) {
                        nextTag = new byte[] {0};
                    }
                    // Lists of these section types are parsed and then discarded: they are not
                    // counted, not registered, and get no root entry.
                    if(section.equals("video") || section.equals("mp3") || section.equals("jamango")) {
                        tag = nextTag;
                        continue;
                    }
                    sectionCount++;
                    boolean showTitle;
                    try {
                        // A missing attribute makes parseInt throw, so showtitle defaults to true.
                        showTitle = Integer.parseInt(TagReader.findAttribute(tag, "showtitle")) != 0;
                    }
                    catch(Throwable throwable) {
                        showTitle = true;
                    }
                    list.showTitle = showTitle;
                    String name = TagReader.findAttribute(tag, "name");
                    list.name = name;
                    // Stored from the tag even when sectionType overrides it, because getName
                    // falls back to labelFor of this value.
                    list.section = TagReader.findAttribute(tag, "section");
                    sections.addElement(list);
                    String image = TagReader.findAttribute(tag, "image");
                    // Only when both name and image are empty. For section "game" the name becomes
                    // TextRenderer.textFor(3), a space, then MenuItem.labelFor("game").
                    if((name == null || name.equals(""))  && (image == null || image.equals("")))
                        name = TextRenderer.textFor(3) + " " + MenuItem.labelFor(section);
                    MenuItem entry = new MenuItem("list", name, null, null);
                    if(image != null && !image.equals("")) {
                        // Makes the path absolute for resource loading: "logo.png" becomes
                        // "/logo.png".
                        if(image.charAt(0) != '/')
                            image = "/" + image;
                        try {
                            entry.setIcon(Image.createImage(image));
                        }
                        catch(Throwable throwable) { }
                    }
                    rootSection.addItem(entry);
                    tag = nextTag;
                } while(TagReader.tagName(tag).equals("list"));
            }
            catch(Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        catch(Throwable throwable) { }
        finally {
            try {
                stream.close();
            }
            catch(Throwable throwable) { }
        }
        // Runs even after a failure, so the root is always registered after the lists; the return
        // value counts only the stored lists.
        sections.addElement(rootSection);
        return sectionCount;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces the first section with the same id, then appends the new one at the end.
     */
    public static void register(MenuSection section) {
        Enumeration enumeration = sections.elements();
        while(enumeration.hasMoreElements()) {
            MenuSection other = (MenuSection)enumeration.nextElement();
            if(other.id == section.id) {
                sections.removeElement(other);
                break;
            }
        }
        sections.addElement(section);
    }

    /**
     * Throws IllegalArgumentException when no section has the id.
     */
    public static MenuSection findById(int id) {
        Enumeration enumeration = sections.elements();
        while(enumeration.hasMoreElements()) {
            MenuSection section = (MenuSection)enumeration.nextElement();
            if(section.id == id)
                return section;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Most types throw IllegalStateException when name, phone or code is absent; wap, sms, input,
     * category, more and insidezzz may omit them. The checked argument can only be raised to true
     * here, never cleared.
     */
    private static MenuItem parseItem(byte tag[], boolean checked) {
        String values[] = new String[itemKeys.length];
        String type = TagReader.tagName(tag);
        for(int i = 0; i < itemKeys.length; i++) {
            values[i] = TagReader.findAttribute(tag, itemKeys[i]);
            if(values[i] == null && !type.equals("wap") && !type.equals("sms") && !type.equals("input") && !type.equals("category") && !type.equals("more") && !type.equals("insidezzz"))
                throw new IllegalStateException();
        }

        MenuItem item = new MenuItem(type, values[0], values[1], values[2]);
        applyAttributes(tag, item);
        String recordStoreName = storeName(item);
        for(int j = 0; j < recordStoreNames.length; j++)
            if(recordStoreNames[j].equals(recordStoreName)) {
                checked = true;
                break;
            }
        // Category 10 is the "input" type, whose name is restored from its record store when one
        // exists.
        if(item.getCategory() == 10) {
            String storedName = readRecord(item);
            if(storedName != null)
                item.setName(storedName);
        }
        item.setChecked(checked);
        return item;
    }

    // record store name: code and phone with spaces replaced by 'a'
    private static String storeName(MenuItem item) {
        // Example: code "A1" and phone "12 3" give "A1a12a3".
        return (item.getCode() + " " + item.getPhone()).replace(' ', 'a');
    }

    /**
     * The demo and pic_url values are read but ignored. The elements value appends a count capped
     * at 20: name "News" with elements "35" becomes "News(20)". A non-numeric id or elements value
     * throws, and load then drops the item.
     */
    private static void applyAttributes(byte tag[], MenuItem item) {
        for(int i = 0; i < attributeKeys.length; i++) {
            String value = TagReader.findAttribute(tag, attributeKeys[i]);
            if(value != null)
                if(attributeKeys[i].equals("author"))
                    item.setAuthor(value);
                else if(attributeKeys[i].equals("description"))
                    item.setDescription(value);
                else if(attributeKeys[i].equals("pre_url"))
                    item.setPreUrl(value);
                else if(!attributeKeys[i].equals("demo") && !attributeKeys[i].equals("pic_url"))
                    if(attributeKeys[i].equals("url"))
                        item.setUrl(value);
                    else if(attributeKeys[i].equals("id"))
                        item.setId(value);
                    else if(attributeKeys[i].equals("elements")) {
                        int count = Integer.parseInt(value);
                        if(count > 20)
                            count = 20;
                        item.setName(item.getName() + "(" + count + ")");
                    } else
                    if(attributeKeys[i].equals("type"))
                        item.setType(value);
        }

    }

    /**
     * Advancing the cursor here leaves a just-filled section with hasMoreElements false until
     * rewind resets it.
     */
    public final void addItem(MenuItem item) {
        items.addElement(item);
        position++;
    }

    public final boolean hasMoreElements() {
        return position < items.size();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException past the last item.
     */
    public final Object nextElement() {
        return items.elementAt(position++);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final MenuItem getItem(int index) {
        return (MenuItem)items.elementAt(index);
    }

    public final void rewind() {
        position = 0;
    }

    public final int getId() {
        return id;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Sets both loaded and ready, while markDone sets only loaded, so isReady tells the two apart.
     */
    public final void markLoaded(boolean flag) {
        loaded = true;
        ready = true;
    }

    public final boolean isShowTitle() {
        return showTitle;
    }

    public final boolean isLoaded() {
		return loaded;
    }

    public final void markDone(boolean flag) {
        loaded = true;
    }

    /**
     * A section without its own name shows the label of its section type.
     */
    public final String getName() {
        if(name == null && section != null)
            return MenuItem.labelFor(section);
        else
            return name;
    }
}
