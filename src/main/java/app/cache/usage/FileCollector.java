/*
 * Acts as a FileFilter during a directory listing. It groups regular files whose
 * extension-stripped name appears in accountFiles into the shared map under that name, also adding
 * any existing file that a responsemapfile points to. It always returns false, so the results are
 * read only from the map.
 */
package app.cache.usage;

import app.prefs.FileUtils;
import app.cache.error.WrappedException;
import app.cache2.CacheMapFile;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FileCollector implements FileFilter {

	public final List accountFiles;
	public final Map filesByAccount;
	public final File directory;

	public FileCollector(BaseCacheUsage owner, List accountFiles, Map filesByAccount, File directory) {
		this.accountFiles = accountFiles;
		this.filesByAccount = filesByAccount;
		this.directory = directory;
	}

	@Override
	public boolean accept(File file) {

		if (file.isFile()) {

			final String name = FileUtils.stripExtension(file);

			boolean isMatch = false;

			if (accountFiles != null) {
				for (final String s : (List<String>) accountFiles) {
					if (s.equals(name)) {
						isMatch = true;
						break;
					}
				}
			}
			if (isMatch) {

				// The map is shared with the caller, so lists accumulate across every file the
				// listing visits.
				List filesForName = (List) filesByAccount.get(name);

				if (filesForName == null)
					filesForName = new LinkedList();

				filesForName.add(file);

				// Check for mapfile

				try {
					if (FileUtils.getExtension(file.getName())
							.equalsIgnoreCase("responsemapfile")) {

						// The reference is resolved relative to the listed directory, and the
						// referenced file is added only if it exists.
						final File f = new File(directory, new CacheMapFile(name, directory.toString()).readReference());
						if (f.exists()) {
							filesForName.add(f);
						}
					}
				} catch (final WrappedException e) {

				}

				filesByAccount.put(name, filesForName);

			}

		}

		return false;
	}

}
