package app.okey;

/**
 * One contact: name is the contact code (<c>), description the e-mail (<ma>), tag the contact's
 * name (<ali>), url the phone (<tel>), count the picture (<pic>) and kind the record id (<i>).
 */
public class Record {

	private String name;
	private String description;
	private String tag;
	private String url;
	private int count;
	private int kind;

	public Record() {
	}

	public Record(String name, String description, String tag, String url, int count, int kind) {
		this.name = name;
		this.description = description;
		this.tag = tag;
		this.url = url;
		this.count = count;
		this.kind = kind;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getTag() {
		return tag;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final int getKind() {
		return kind;
	}

	public final void setKind(int kind) {
		this.kind = kind;
	}
}
