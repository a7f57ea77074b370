/*
 * Removes named entries from a zip archive. It copies the bytes of every kept entry into a
 * temporary file next to the archive, skips the removed entries, and moves later header offsets
 * down by the size of each skipped span. The finalizer then writes the trailing headers.
 * replaceZipFile runs in a finally block: it swaps the temporary file in only after the finalizer
 * returns, and otherwise deletes it.
 */
package zip.update;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.sync.FileHolder;

import document.Item;
import document.Manuscript;
import document.Marker;

import exceptions.ZipException;
import headers.ZipHeaderFinder;
import output.ZipOutputFile;
import progress.ProgressTracker;
import writer.DocumentParser;

public final class ZipEntryRemover extends CancelClickListener {

	public final Manuscript zipModel;
	public final DocumentParser finalizer;

	public ZipEntryRemover(Manuscript zipModel, DocumentParser finalizer, FileHolder task) {
		super(task);
		this.zipModel = zipModel;
		this.finalizer = finalizer;
	}

	/**
	 * On success the original is deleted and the temporary file is renamed over it. Otherwise only
	 * the temporary file is deleted, leaving the original as it was. Any failed file operation
	 * throws ZipException.
	 */
	public static void replaceZipFile(boolean isModified, File currentFile,
			File tmpZipFile) throws ZipException {
		if (isModified) {
			if (!currentFile.delete()) {
				throw new ZipException("cannot delete old zip file");
			}
			if (!tmpZipFile.renameTo(currentFile)) {
				throw new ZipException("cannot rename modified zip file");
			}
		} else {
			if (!tmpZipFile.delete()) {
				throw new ZipException("Could not delete temporary file");
			}
		}
	}

	/**
	 * The end argument is a length: start 100 with end 50 copies bytes 100 to 149. A zero length
	 * returns before seeking.
	 */
	public static void copyBytes(RandomAccessFile zipFile,
			ZipOutputFile outputStream, long start, long end,
			ProgressTracker rt, int chunkSize) throws ZipException {
		long currOffset = start;
		end += start;
		long totalEnd = end;
		long bytesRead = 0;

		if ((start < 0) || (end < 0) || (start > end)) {
			throw new ZipException("invalid offsets");
		}

		if (start == end) {
			return;
		}

		try {
			zipFile.seek(currOffset);

			byte[] b;
			// The buffer never exceeds the remaining length. With a chunk size of 4096 and 10000
			// bytes, the reads are 4096 and 4096, then the buffer shrinks to 1808.
			if ((totalEnd - currOffset) < chunkSize) {
				b = new byte[(int) (totalEnd - currOffset)];
			} else {
				b = new byte[chunkSize];
			}
			int readLen;
			while ((readLen = zipFile.read(b)) != -1) {
				outputStream.write(b, 0, readLen);

				rt.advance(readLen);

				bytesRead += readLen;
				if (bytesRead == (totalEnd - currOffset)) {
					break;
				}
				if ((b.length + bytesRead) > (totalEnd - currOffset)) {
					b = new byte[(int) (totalEnd - currOffset - bytesRead)];
				}
			}
		} catch (IOException e) {
			throw new ZipException(e);
		}
	}

	/**
	 * Linear search using equals. It throws instead of returning -1 when the header is absent.
	 */
	public static int indexOfHeader(ArrayList cdfh, Item fh) throws ZipException {
		int i = 0;

		while (i < cdfh.size()) {
			if (((Item) cdfh.get(i)).equals(fh)) {
				return i;
			}
			i++;
		}

		throw new ZipException("Could not find file header in list of central directory file headers");
	}

	@Override
	public void execute(CancelClickListener task, ProgressTracker rt)  throws IOException {
		ZipRemoveRequest zritm = (ZipRemoveRequest) task;
		if (zipModel.dirty) {
			throw new ZipException("This is a split archive. Zip file format does not allow updating split/spanned files");
		}
		List files = zritm.names;
		Marker model = (Marker) zritm.marker;

		// check if there is a need to remove entries
		ArrayList arrayList = new ArrayList();
		Item header;
		for (String s : (List<String>) files) {
			header = ZipHeaderFinder.findHeader(zipModel, s);
			if (header != null) {
				arrayList.add(s);
			}
		}

		if (arrayList.isEmpty()) {
			return;
		}

		String currZipFile = zipModel.file.getPath();
		File out;
		Item item;
		// The temporary name is the archive path plus a random number from 0 to 9999, retried
		// until no file with that name exists.
		Random rnd = new SecureRandom();
		out = new File(
				currZipFile + rnd.nextInt(10000));
		while (out.exists()) {
			out = new File(currZipFile
					+ rnd.nextInt(10000));
		}
		// only set once every entry has been processed and the headers written
		boolean s = false;
		try {
			try (ZipOutputFile zos = new ZipOutputFile(out)) {
				try (RandomAccessFile zipFile = new RandomAccessFile (zipModel.file, "r")) {
					long writeStartOffset = 0;
					// A sorted copy of the header list. Each entry's bytes are taken to end where
					// the next header in this order starts, at its numericKey.
					final ArrayList counter = new ArrayList(zipModel.counter.items);
					final OffsetComparator offComparator = new OffsetComparator(0);
					Collections.sort(counter, offComparator);
					long end;
					for (Iterator iterator = counter.iterator(); iterator.hasNext();) {
						item = (Item) iterator.next();
						int i = indexOfHeader (counter, item);
						if (i == (counter.size() - 1)) {
							end = zipModel.closed ? zipModel.cursor.position : zipModel.layout.offset;
						} else {
							Item nextHeader = (Item) counter.get(i + 1);
							end = nextHeader.numericKey;
						}
						// End values are in output positions because later headers are shifted
						// after each removal, while writeStartOffset tracks the read position in
						// the original file. Example: A at 0, B at 100, C at 250, archive end 400,
						// removing B. A copies bytes 0 to 99. B's diff of 150 shifts C to 100 and
						// the end to 250. C then copies bytes 250 to 399.
						long diff = end - zos.file.getFilePointer();
						boolean skipCurrent = false;
						for (String fileName : (List<String>) arrayList) {
							// A name ending in "/" removes every entry under that prefix; any
							// other name needs an exact match.
							if ((fileName.endsWith("/") && item.key
									.startsWith(fileName))
									|| item.key.equals(fileName)) {
								// removing file
								shiftOffsets(counter, item, diff);
								// The entry is removed from the model's own list, not from the
								// sorted copy, so the finalizer writes headers without it.
								if (!zipModel.counter.items.remove(item)) {
									throw new ZipException(
											"Could not remove entry from list of central directory headers");
								}
								skipCurrent = true;
								break;
							}
						}
						if (!skipCurrent) {
							copyBytes(zipFile, zos, writeStartOffset, diff, rt, model.code);
						}
						writeStartOffset += diff;
						checkCancelled();
					}

					finalizer.finish(zipModel, zos);
					s = true;
				}
			}
		} finally {
			replaceZipFile(s, zipModel.file, out);
		}
	}

	/**
	 * Subtracts diff from numericKey of every header after fh in the list, and from timing.serial
	 * when the archive is closed and that value is not -1. It then shrinks the layout offset, the
	 * row count and any positive column count, and when closed also the cursor position, cursor
	 * size and stats total. Long.MIN_VALUE is rejected because negating it overflows.
	 */
	public void shiftOffsets(ArrayList cdfh, Item fh, long diff) throws ZipException {
		if (diff == Long.MIN_VALUE) {
			throw new ArithmeticException("long overflow");
		}

		diff = -diff;

		int index = indexOfHeader(cdfh, fh);

		if (index == -1) {
			throw new ZipException("Could not locate modified file header in zipModel");
		}

		Item nextFileHeader;
		while (++index < cdfh.size()) {
			nextFileHeader = (Item) cdfh.get(index);
			nextFileHeader.numericKey += diff;

			if (zipModel.closed && nextFileHeader.timing != null && nextFileHeader.timing.serial != -1) {
				nextFileHeader.timing.serial += diff;
			}
		}

		// adjust zip file length
		zipModel.layout.offset -= (-diff);
		zipModel.layout.rows--;
		if (zipModel.layout.columns > 0) {
			zipModel.layout.columns--;
		}

		if (zipModel.closed) {
			zipModel.cursor.position -= (-diff);
			zipModel.cursor.size--;
			zipModel.stats.total -= (-diff);
		}
	}

}
