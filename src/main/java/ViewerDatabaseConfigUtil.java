/*
 * Writes an ORMLite configuration file named ormlite_config.txt for the eleven persisted classes
 * listed in CLASSES. It does this by running main as a standalone Java program that passes the
 * array to the inherited writeConfigFile.
 */
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioUpdate;
import com.solvilia.dpstips.native_.library.operation.SectionDownload;
import com.solvilia.dpstips.native_.library.operation.SectionUpdate;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewRecord;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.OtherFolioPart;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/*
 * Writes the ormlite_config.txt file for the persisted classes below.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Any class the app reads or writes through ORMLite must appear here, or it gets no entry in
	 * the written configuration. The blank lines only group the entries.
	 */
	private static final Class<?>[] CLASSES = new Class[] {
		FolioPreviewRecord.class,

		Folio.class, Article.class, Section.class,
		OtherFolioPart.class,
		
		SectionDownload.class, FolioDownload.class,
		FolioUpdate.class, FolioArchive.class, SectionUpdate.class, 
		
		Subscription.class,
	};
	
	/**
	 * Takes no arguments. Any failure to write the file is thrown out of main as an exception.
	 */
	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
