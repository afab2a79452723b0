package mediamenu;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import text.TextRenderer;

public final class MenuSection implements Enumeration {

    private static Vector sections;
    private static final String itemKeys[] = {"name", "phone", "code"};
    private static final String attributeKeys[] = {"author", "description", "pre_url", "pic_url", "url", "demo", "id", "elements", "type"};

    private int id;
    private Vector items;
    private int position;
    private boolean showTitle;
    private static MenuSection rootSection;
    private static int sectionCount;
    private static String recordStoreNames[];
    private static boolean recordsLoaded = false;
    private boolean ready;
    private String name;
    private String section;
    private boolean loaded;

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

    private static String readRecord(MenuItem item) {
        String recordStoreName = storeName(item);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            byte abyte0[] = store.getRecord(1);
            store.closeRecordStore();
            return new String(abyte0);
        }
        catch(Throwable throwable) {
            return null;
        }
        finally {
            try {
                store.closeRecordStore();
            }
            catch(Throwable throwable1) { }
        }
    }

    public MenuSection(int id) {
        this.id = id;
        items = new Vector();
        position = 0;
        showTitle = true;
    }

    public static int load(InputStream stream, String str) {
        if(sections == null) {
            sections = new Vector();
            rootSection = new MenuSection(0);
        }
        try {
            TagReader tagReader = new TagReader(stream);
            byte abyte0[] = tagReader.readTag();
            try {
                do {
                    String section;
                    if(str == null)
                        section = TagReader.findAttribute(abyte0, "section");
                    else
                        section = str;
                    Integer.parseInt(TagReader.findAttribute(abyte0, "num"));
                    MenuSection menusection1 = new MenuSection(sectionCount + 1);
                    // items follow the section tag until the next "list" tag
                    byte nextTag[];
                    try {
                        while(!TagReader.tagName(nextTag = tagReader.readTag()).equals("list")) {
                            try {
                                menusection1.addItem(parseItem(nextTag, false));
                            }
                            catch(Throwable throwable1) { }
                        }
                    }
                    catch(Throwable throwable) {
                        nextTag = new byte[] {0};
                    }
                    if(section.equals("video") || section.equals("mp3") || section.equals("jamango")) {
                        abyte0 = nextTag;
                        continue;
                    }
                    sectionCount++;
                    boolean showTitle;
                    try {
                        showTitle = Integer.parseInt(TagReader.findAttribute(abyte0, "showtitle")) != 0;
                    }
                    catch(Throwable throwable2) {
                        showTitle = true;
                    }
                    menusection1.showTitle = showTitle;
                    String name = TagReader.findAttribute(abyte0, "name");
                    menusection1.name = name;
                    String s2 = TagReader.findAttribute(abyte0, "section");
                    menusection1.section = s2;
                    sections.addElement(menusection1);
                    String s4 = TagReader.findAttribute(abyte0, "image");
                    if((name == null || name.equals(""))  && (s4 == null || s4.equals("")))
                        name = TextRenderer.textFor(3) + " " + MenuItem.labelFor(section);
                    MenuItem menuitem1 = new MenuItem("list", name, null, null);
                    if(s4 != null && !s4.equals("")) {
                        if(s4.charAt(0) != '/')
                            s4 = "/" + s4;
                        try {
                            menuitem1.setIcon(Image.createImage(s4));
                        }
                        catch(Throwable throwable3) { }
                    }
                    rootSection.addItem(menuitem1);
                    abyte0 = nextTag;
                } while(TagReader.tagName(abyte0).equals("list"));
            }
            catch(Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        catch(Throwable throwable5) { }
        finally {
            try {
                stream.close();
            }
            catch(Throwable throwable4) { }
        }
        sections.addElement(rootSection);
        return sectionCount + 1 - 1;
    }

    public final void setName(String s) {
        name = s;
    }

    public static void register(MenuSection menusection) {
        Enumeration enumeration = sections.elements();
        do {
            if(!enumeration.hasMoreElements())
                break;
            MenuSection menusection1 = (MenuSection)enumeration.nextElement();
            if(menusection1.id == menusection.id) {
                sections.removeElement(menusection1);
                break;
            }
        } while(true);
        sections.addElement(menusection);
    }

    public static MenuSection findById(int i) {
        Enumeration enumeration = sections.elements();
        MenuSection menusection;
        do {
            if(!enumeration.hasMoreElements())
                break;
            menusection = (MenuSection)enumeration.nextElement();
            if(menusection.id == i)
                return menusection;
        } while(true);
        throw new IllegalArgumentException();
    }

    private static MenuItem parseItem(byte bytes[], boolean flag) {
        String astring[] = new String[itemKeys.length];
        String s = TagReader.tagName(bytes);
        for(int i = 0; i < itemKeys.length; i++) {
            astring[i] = TagReader.findAttribute(bytes, itemKeys[i]);
            if(astring[i] == null && !s.equals("wap") && !s.equals("sms") && !s.equals("input") && !s.equals("category") && !s.equals("more") && !s.equals("insidezzz"))
                throw new IllegalStateException();
        }

        MenuItem menuitem = new MenuItem(TagReader.tagName(bytes), astring[0], astring[1], astring[2]);
        applyAttributes(bytes, menuitem);
        String s2 = storeName(menuitem);
        for(int j = 0; j < recordStoreNames.length; j++)
            if(recordStoreNames[j].equals(s2)) {
                flag = true;
                break;
            }
        if(menuitem.getCategory() == 10) {
            String s3 = readRecord(menuitem);
            if(s3 != null)
                menuitem.setName(s3);
        }
        menuitem.setChecked(flag);
        return menuitem;
    }

    // record store name: code and phone with spaces replaced by 'a'
    private static String storeName(MenuItem menuitem) {
        return (menuitem.getCode() + " " + menuitem.getPhone()).replace(' ', 'a');
    }

    private static void applyAttributes(byte bytes[], MenuItem menuitem) {
        for(int i = 0; i < attributeKeys.length; i++) {
            String s = TagReader.findAttribute(bytes, attributeKeys[i]);
            if(s != null)
                if(attributeKeys[i].equals("author"))
                    menuitem.setAuthor(s);
                else if(attributeKeys[i].equals("description"))
                    menuitem.setDescription(s);
                else if(attributeKeys[i].equals("pre_url"))
                    menuitem.setPreUrl(s);
                else if(!attributeKeys[i].equals("demo") && !attributeKeys[i].equals("pic_url"))
                    if(attributeKeys[i].equals("url"))
                        menuitem.setUrl(s);
                    else if(attributeKeys[i].equals("id"))
                        menuitem.setElements(s);
                    else if(attributeKeys[i].equals("elements")) {
                        int j = Integer.parseInt(s);
                        if(j > 20)
                            j = 20;
                        menuitem.setName(menuitem.getName() + "(" + j + ")");
                    } else
                    if(attributeKeys[i].equals("type"))
                        menuitem.setType(s);
        }

    }

    public final void addItem(MenuItem menuitem) {
        items.addElement(menuitem);
        position++;
    }

    public final boolean hasMoreElements() {
        boolean flag = false;
        if(position < items.size())
            flag = true;
        return flag;
    }

    public final Object nextElement() {
        return items.elementAt(position++);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final MenuItem getItem(int i) {
        return (MenuItem)items.elementAt(i);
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

    public final String getName() {
        if(name == null && section != null)
            return MenuItem.labelFor(section);
        else
            return name;
    }
}
