// Stand-in for the platform's Page: a named page of the in-memory Store with its content.
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import matrix.util.MatrixException;

public class Page {

	private final String name;
	private String contents;

	public Page(String name) {
		this.name = name;
	}

	public boolean exists(Context context) throws MatrixException {
		return Store.get().admin("page", name) != null;
	}

	public void open(Context context) throws MatrixException {
		JSONObject page = Store.get().admin("page", name);
		if (page == null) {
			throw Store.error(1900068, "page '" + name + "' does not exist");
		}
		contents = page.optString("content");
	}

	public void setContents(Context context, String contents) throws MatrixException {
		this.contents = contents;
	}

	/** Writes the contents set on this handle to the stored page. */
	public void update(Context context) throws MatrixException {
		JSONObject page = Store.get().admin("page", name);
		if (page == null) {
			throw Store.error(1900068, "page '" + name + "' does not exist");
		}
		page.put("content", contents).put("modified", System.currentTimeMillis());
	}

	public void remove(Context context) throws MatrixException {
		if (Store.get().admins("page").remove(name) == null) {
			throw Store.error(1900068, "page '" + name + "' does not exist");
		}
	}

	public InputStream getContentsAsStream(Context context) throws MatrixException {
		return getContentsAsStream(context, name);
	}

	public static InputStream getContentsAsStream(Context context, String name) throws MatrixException {
		JSONObject page = Store.get().admin("page", name);
		if (page == null) {
			throw Store.error(1900068, "page '" + name + "' does not exist");
		}
		return new ByteArrayInputStream(page.optString("content").getBytes(StandardCharsets.UTF_8));
	}

	public static Page create(Context context, String name, String description, String mime, String contents)
			throws MatrixException {
		if (Store.get().admin("page", name) != null) {
			throw Store.error(1900069, "page '" + name + "' already exists");
		}
		// The description and MIME type are dropped, and only the name, content and time are
		// stored, while the platform keeps both on the page.
		Store.get().admins("page").put(name, new JSONObject().put("name", name).put("content", contents)
				.put("modified", System.currentTimeMillis()));
		Page page = new Page(name);
		page.contents = contents;
		return page;
	}
}
