/*
 * Holds one menu entry (name, phone, code, optional author, description, URLs, numeric id, checked
 * flag and icon) together with a category number. The category is a position in the static
 * typeNames table, and the other static tables are read by that same position to give a label, an
 * icon resource or a file-connection property. Building the first MenuItem loads the shared icon
 * array, so iconFor needs at least one item built beforehand, or it throws NullPointerException.
 */
package mediamenu;

import javax.microedition.lcdui.Image;

public final class MenuItem {
    private boolean checked;
    private int category;
    private String name;
    private String phone;
    private String code;
    private String description;
    private String author;
    private String url;
    private int id;
    private String type;
    private String preUrl;
    private Image icon;
    /**
     * The index of each name is the category number: for example "game" gives 2 and "list" gives
     * 8.
     */
    private static final String typeNames[] = {
        "mp3", "polyphonic", "game", "picture", "animation", "video", "sms", "wap", 
        "list", "", "input", "category", "more", "insidezzz"
    };
	private static final String typeLabels[] = {
		"\u041f\u043e\u043b\u0438\u0444\u043e\u043d\u0438\u044f",
		"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
		"\u0418\u0433\u0440\u044b",
		"\u0421\u043a\u0440\u0438\u043d\u0441\u0435\u0439\u0432\u0435\u0440\u044b",
		"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
		"\u0412\u0438\u0434\u0435\u043e",
		"\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f",
		"\u0420\u0430\u0437\u0432\u043b\u0435\u0447\u0435\u043d\u0438\u044f",
		"", "", null, null, null, null, null
	};
	/**
	 * Same indexing as typeNames; a null entry means that category has no image.
	 */
	private static final String typeIcons[] = {
		"/mp3.png", null, "/game.png", "/pic.png", null, null, null, "/wap.png", null, null, null, "/cat.png", "/more.png", "/inside.png"
	};
	/**
	 * Shared across all items and filled once, by whichever constructor call runs first.
	 */
	private static Image icons[];
	/**
	 * Indexed by category in directoryProperty; a category past the end of this table ends up in
	 * that method's catch and yields null.
	 */
	private static final String directoryProperties[] = { "fileconn.dir.tones", "fileconn.dir.tones", "fileconn.dir.other", "fileconn.dir.photos", "fileconn.dir.photos", "fileconn.dir.videos", "", "", null, null, null };

    /**
     * Delegates with category 0 and then searches typeNames, so an unknown type string leaves the
     * category at 0, and a null type throws NullPointerException.
     */
    public MenuItem(String type, String name, String phone, String code) {
        this(0, name, phone, code);
        for(int i = 0; i < typeNames.length; i++)
            if(type.equals(typeNames[i])) {
                category = i;
                break;
            }

    }

    public MenuItem(int category, String name, String phone, String code) {
        if(icons == null) {
            icons = new Image[typeIcons.length];
            for(int j = 0; j < icons.length; j++)
                if(typeIcons[j] != null)
				try {
                    // A resource that fails to load leaves its slot null, so iconFor returns null
                    // for the categories that map to it.
                    icons[j] = Image.createImage(typeIcons[j]);
					} catch (Throwable throwable) { }
        }
        this.category = category;
        this.name = name;
        this.phone = phone;
        this.code = code;
        checked = false;
    }

	/**
	 * Several type names share one label slot: for example "animation" and "screensaver" both
	 * return typeLabels[3]. Any unlisted type returns the empty string.
	 */
	public static String labelFor(String type)
	{
		if (type.equals("mp3"))
			return typeLabels[0];
		else if (type.equals("polyphonic"))
			return typeLabels[0];
		else if (type.equals("game"))
			return typeLabels[2];
		else if (type.equals("picture"))
			return typeLabels[3];
		else if (type.equals("animation") || type.equals("screensaver"))
			return typeLabels[3];
		else if (type.equals("video"))
			return typeLabels[5];
		else if (type.equals("sms"))
			return typeLabels[6];
		else if (type.equals("wap") || type.equals("entertainment"))
			return typeLabels[7];

		return "";
	}

    /**
     * Groups categories onto the loaded icons: 3, 4 and 5 all show icons[3]. Categories 8 to 10
     * and any value outside 0 to 13 return null.
     */
    public static Image iconFor(int category) {
        switch(category) {
			case 0: case 1: 
				return icons[0];
			case 2: 
				return icons[2];
			case 3: case 4: case 5: 
				return icons[3];
			case 6: case 7: 
				return icons[7];
			case 11: 
				return icons[11];
			case 12: 
				return icons[12];
			case 13: 
				return icons[13];
			default:
				return null;
		}
    }

	public final Image getIcon() 
	{
		return icon;
	}

	public final String getPhone() 
	{
        return phone;
    }

    public final String getCode() {
        return code;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getAuthor() {
        return author;
    }

    public final String getDescription() {
        return description;
    }

    public final String getUrl() {
        return url;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final int getCategory() {
        return category;
    }

    /**
     * Parses a decimal string; a non-numeric value throws NumberFormatException and leaves the id
     * unchanged.
     */
    public final void setId(String id) {
        this.id = Integer.parseInt(id);
    }

    public final int getId() {
        return id;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }

    public final void setPreUrl(String preUrl) {
        this.preUrl = preUrl;
    }

    public final String getPreUrl() {
        return preUrl;
    }

    /**
     * Appends ".name" to the category's base property, then cuts from the first dot. Trace:
     * "fileconn.dir.photos" becomes ".dir.photos.name", and the code queries
     * "fileconn.dir.photos.name". If that property is absent, it tries the same suffix with the
     * prefix "filconn". Any exception, such as a category past the table, gives null.
     */
    public static String directoryProperty(MenuItem item) {
        try
        {
            String s = directoryProperties[item.category];
            s += ".name";
            String substr = s.substring(s.indexOf("."), s.length());
            String prop = System.getProperty("fileconn" + substr);
            if (prop != null) return prop;
            return System.getProperty("filconn" + substr);
        }
        catch(Throwable t) {}
        return null;
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
    }
}
