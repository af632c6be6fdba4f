/*
 * Kotlin predicate, shared as INSTANCE, that accepts entries that are not directories and whose
 * names end in ".xml", case-sensitively.
 */
package app.audio.upmix;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class XmlFileFilter extends Lambda implements Function1 {

	public static final XmlFileFilter INSTANCE = new XmlFileFilter();

	public XmlFileFilter() {
		super(1);
	}

	@Override
	public Object invoke(Object obj) {
		File file = (File) obj;
		return !file.isDirectory() && file.getName().endsWith(".xml");
	}
}
