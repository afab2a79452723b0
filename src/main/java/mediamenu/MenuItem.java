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
    private int elements;
    private String type;
    private String preUrl;
    private Image icon;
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
	private static final String typeIcons[] = {
		"/mp3.png", null, "/game.png", "/pic.png", null, null, null, "/wap.png", null, null, null, "/cat.png", "/more.png", "/inside.png"
	};
	private static Image icons[];
	private static final String directoryProperties[] = { "fileconn.dir.tones", "fileconn.dir.tones", "fileconn.dir.other", "fileconn.dir.photos", "fileconn.dir.photos", "fileconn.dir.videos", "", "", null, null, null };

    public MenuItem(String s, String s1, String s2, String s3) {
        this(0, s1, s2, s3);
        for(int i = 0; i < typeNames.length; i++)
            if(s.equals(typeNames[i])) {
                category = i;
                break;
            }

    }

    public MenuItem(int i, String s, String s1, String s2) {
        super();
        if(icons == null) {
            icons = new Image[typeIcons.length];
            for(int j = 0; j < icons.length; j++)
                if(typeIcons[j] != null)
				try {
                    icons[j] = Image.createImage(typeIcons[j]);
					} catch (Throwable _ex) { }
        }
        category = i;
        name = s;
        phone = s1;
        code = s2;
        checked = false;
    }

	public static String labelFor(String s)
	{
		if (s.equals("mp3"))
			return typeLabels[0];
		else if (s.equals("polyphonic"))
			return typeLabels[0];
		else if (s.equals("game"))
			return typeLabels[2];
		else if (s.equals("picture"))
			return typeLabels[3];
		else if (s.equals("animation") || s.equals("screensaver"))
			return typeLabels[3];
		else if (s.equals("video"))
			return typeLabels[5];
		else if (s.equals("sms"))
			return typeLabels[6];
		else if (s.equals("wap") || s.equals("entertainment"))
			return typeLabels[7];

		return "";
	}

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

    public final void setAuthor(String s) {
        author = s;
    }

    public final void setDescription(String s) {
        description = s;
    }

    public final void setUrl(String s) {
        url = s;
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

    public final void setChecked(boolean flag) {
        checked = flag;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setName(String s) {
        name = s;
    }

    public final String getName() {
        return name;
    }

    public final int getCategory() {
        return category;
    }

    public final void setElements(String s) {
        elements = Integer.parseInt(s);
    }

    public final int getElements() {
        return elements;
    }

    public final void setType(String s) {
        type = s;
    }

    public final String getType() {
        return type;
    }

    public final void setPreUrl(String s) {
        preUrl = s;
    }

    public final String getPreUrl() {
        return preUrl;
    }

    public static String directoryProperty(MenuItem menuitem) {
        try
        {
            String s = directoryProperties[menuitem.category];
            s += ".name";
            String substr = s.substring(s.indexOf("."), s.length());
            String prop = System.getProperty("file" + "conn" + substr);
            if (prop != null) return prop;
            return System.getProperty("filconn" + substr);
        }
        catch(Throwable t) {}
        return null;
    }

    public final void setIcon(Image image) {
        icon = image;
    }
}
