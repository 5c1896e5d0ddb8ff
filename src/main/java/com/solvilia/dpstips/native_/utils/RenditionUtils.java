package com.solvilia.dpstips.native_.utils;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Picks, per folio, the rendition that best fits this device's display spaces.
 */
@Singleton
public class RenditionUtils {
	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	FolioDescriptorUtils _folioDescriptorUtils;

	/**
	 * Constructs a RenditionUtils object.
	 */
	@Inject
	public RenditionUtils() {

	}

	/**
	 * Returns a List<FolioDescriptor> that contains only best rendition
	 * for each folio.
	 */
	public List<FolioDescriptor> filterFolioByRenditions(
			List<FolioDescriptor> libraryContents) {

		// Keyed by issueId, or by issueId + '_' + subpath for stage folios, e.g. "abc" with
		// subpath "x" gives "abc_x". Each key holds one chosen rendition.
		Map<String, FolioDescriptor> usableLibraryContentsMap = new HashMap<String, FolioDescriptor>();
		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils
				.getLandscapeDisplaySpace();

		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

		for (FolioDescriptor currentFolioDescriptor : libraryContents) {

			String folioId = currentFolioDescriptor.issueId;

			// Adjust if stage folio.
			if (_folioDescriptorUtils.isStage(currentFolioDescriptor)) {
				folioId = folioId + '_' + currentFolioDescriptor.subpath;
			}

			FolioDescriptor currentFolioForId = usableLibraryContentsMap
					.get(folioId);

			// The first rendition seen for a key is kept until a later one beats it.
			if (currentFolioForId == null) {

				usableLibraryContentsMap.put(folioId, currentFolioDescriptor);

			} else if (!_folioDescriptorUtils.isViewable(currentFolioForId)) {

				// Once a viewable rendition is held for a key, later ones never replace it. A
				// viewable newcomer replaces a held non-viewable one without any size comparison.
				if (_folioDescriptorUtils.isViewable(currentFolioDescriptor)) {

					usableLibraryContentsMap.put(folioId,
							currentFolioDescriptor);

				} else {

					int renditionComparison = compareFolioRenditions(
							currentFolioDescriptor, currentFolioForId,
							portraitDisplaySpace, landscapeDisplaySpace,
							defaultOrientation);

					if (renditionComparison > 0) {
						// Prefer the current folio
						usableLibraryContentsMap.put(folioId,
								currentFolioDescriptor);
					} else if (renditionComparison == 0) {
						// Prefer the folio with the earlier date
						Date currentFolioDate = currentFolioDescriptor.date;
						Date otherFolioDate = currentFolioForId.date;

						// On a tie the newcomer wins only if it has a date and the held one has
						// none or a later one. Equal dates, or a missing newcomer date, keep the
						// held one.
						if (currentFolioDate != null && otherFolioDate == null
								|| (currentFolioDate != null
										&& otherFolioDate != null && currentFolioDate
										.before(otherFolioDate))) {
							usableLibraryContentsMap.put(folioId,
									currentFolioDescriptor);
						}
					}
				}
			}
		}

		// Result order follows HashMap iteration, not input order.
		return new ArrayList<FolioDescriptor>(
				usableLibraryContentsMap.values());
	}

	/**
	 * Last tie-breaker when neither rendition covers the display in any orientation, e.g. 768 x
	 * 1024 gives 786432. targetDimensions must be non-null.
	 */
	protected Integer getFolioPixelCount(FolioDescriptor folioDescriptor) {
		TargetDimension td = folioDescriptor.targetDimensions;

		return td.narrowDimension * td.wideDimension;
	}

	/**
	 * Returns a map that indicates if the folio is larger than the display
	 * space for each orientation.
	 * 
	 * @param folioDescriptor
	 *            will be examined for the target dimensions and supported
	 *            orientations.
	 * @param portraitDisplaySpace
	 *            dimension in pixels of the portrait view.
	 * @param landscapeDisplaySpace
	 *            dimension in pixels of the landscape view.
	 * 
	 * @return a map that indicates if the folio is larger than the display
	 *         space for each orientation.
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(
			FolioDescriptor folioDescriptor, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {

		// Each orientation scores 1 when the folio covers the display there, otherwise 0.
		// Unsupported orientations stay 0, and a null SupportedOrientations counts as BOTH.
		Map<Orientation, Integer> retval = new HashMap<Orientation, Integer>();

		retval.put(Orientation.LANDSCAPE, 0);
		retval.put(Orientation.PORTRAIT, 0);

		SupportedOrientations supportedOrientations = _folioDescriptorUtils
				.evaluateSupportedOrientations(folioDescriptor);

		TargetDimension targetDimensions = folioDescriptor.targetDimensions;

		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {

			int score = 0;

			// Portrait compares the narrow side with the width. Landscape below compares it with
			// the height.
			if (targetDimensions.narrowDimension >= portraitDisplaySpace.width
					&& targetDimensions.wideDimension >= portraitDisplaySpace.height) {
				score++;

				retval.put(Orientation.PORTRAIT, score);
			}

		}

		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {

			int score = 0;

			if (targetDimensions.narrowDimension >= landscapeDisplaySpace.height
					&& targetDimensions.wideDimension >= landscapeDisplaySpace.width) {
				score++;

				retval.put(Orientation.LANDSCAPE, score);
			}

		}

		return retval;
	}

	/**
	 * Returns a map that indicates the letterbox area for each orientation.
	 * 
	 * @return a map that indicates the letterbox area for each orientation.
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea(
			FolioDescriptor folioDescriptor, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {
		// Unsupported orientations get Integer.MAX_VALUE so they always lose the smaller-area
		// comparison.
		Map<Orientation, Integer> retval = new HashMap<Orientation, Integer>();

		retval.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		retval.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

		SupportedOrientations supportedOrientations = _folioDescriptorUtils
				.evaluateSupportedOrientations(folioDescriptor);

		TargetDimension targetDimensions = folioDescriptor.targetDimensions;

		// Determine if we have a portrait rendition
		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {

			int letterboxArea = 0;

			// Width when scaled to fill the height. E.g. display 800x1280, folio 768x1024:
			// 1280*768/1024 = 960 > 800. So it fits to width instead: height 800*1024/768
			// truncates to 1066, and bars = 800*(1280-1066) = 171200.
			int projectedWidth = (int) ((float) portraitDisplaySpace.height * targetDimensions.narrowDimension / (float) (targetDimensions.wideDimension));

			if (projectedWidth > portraitDisplaySpace.width) {

				int projectedHeight = (int) ((float) portraitDisplaySpace.width * targetDimensions.wideDimension / (float) (targetDimensions.narrowDimension));

				letterboxArea = portraitDisplaySpace.width
						* (portraitDisplaySpace.height - projectedHeight);

			} else {

				letterboxArea = portraitDisplaySpace.height
						* (portraitDisplaySpace.width - projectedWidth);

			}

			retval.put(Orientation.PORTRAIT, letterboxArea);
		}

		// Determine if we have a landscape rendition
		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {

			int letterboxArea = 0;

			// Same fit test with sides swapped: the wide side runs across the landscape width.
			int projectedWidth = (int) ((float) landscapeDisplaySpace.height * targetDimensions.wideDimension / (float) (targetDimensions.narrowDimension));

			if (projectedWidth > landscapeDisplaySpace.width) {

				int projectedHeight = (int) ((float) landscapeDisplaySpace.width * targetDimensions.narrowDimension / (float) (targetDimensions.wideDimension));

				letterboxArea = landscapeDisplaySpace.width
						* (landscapeDisplaySpace.height - projectedHeight);
			} else {
				letterboxArea = landscapeDisplaySpace.height
						* (landscapeDisplaySpace.width - projectedWidth);
			}

			retval.put(Orientation.LANDSCAPE, letterboxArea);
		}

		return retval;
	}

	/**
	 * Returns a matching score map used to indicate how well a folio maps to a
	 * display space. A positive score indicates a match, with the default
	 * orientation scoring higher. A score of zero indicates no match.
	 * 
	 * @param folioDescriptor
	 *            to match against the given display space dimensions.
	 * @param portraitDisplaySpace
	 *            portrait display space.
	 * @param landscapeDisplaySpace
	 *            landscape display space.
	 * @return a matching score map used to indicate how well a folio maps to a
	 *         display space. A positive score indicates a match. A score of
	 *         zero indicates no match.
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(
			FolioDescriptor folioDescriptor, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace, Orientation defaultOrientation) {

		// An exact pixel match scores 1, plus 1 in the default orientation. A folio matching both
		// orientations therefore totals 3.
		Map<Orientation, Integer> retval = new HashMap<Orientation, Integer>();

		retval.put(Orientation.LANDSCAPE, 0);
		retval.put(Orientation.PORTRAIT, 0);

		SupportedOrientations supportedOrientations = _folioDescriptorUtils
				.evaluateSupportedOrientations(folioDescriptor);

		TargetDimension targetDimensions = folioDescriptor.targetDimensions;

		// Determine if we have a portrait rendition
		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {

			int score = 0;

			if (targetDimensions.narrowDimension == portraitDisplaySpace.width &&
					targetDimensions.wideDimension == portraitDisplaySpace.height) {
				score++;

				if (defaultOrientation == Orientation.PORTRAIT) {
					// Give the default orientation an extra bonus.
					score++;
				}

				retval.put(Orientation.PORTRAIT, score);
			}

		}

		// Determine if we have a landscape rendition
		if (supportedOrientations == null
				|| supportedOrientations == SupportedOrientations.BOTH
				|| supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {

			int score = 0;

			if (targetDimensions.narrowDimension == landscapeDisplaySpace.height &&
					targetDimensions.wideDimension == landscapeDisplaySpace.width) {
				score++;

				if (defaultOrientation == Orientation.LANDSCAPE) {
					// Give the default orientation an extra bonus.
					score++;
				}

				retval.put(Orientation.LANDSCAPE, score);
			}

		}

		return retval;
	}

	/**
	 * Compares two renditions for the given display spaces; a positive result
	 * means the first one is preferred.
	 */
	protected int compareFolioRenditions(FolioDescriptor folioDescriptor1,
			FolioDescriptor folioDescriptor2, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace, Orientation defaultOrientation) {

		// Three tiers: exact matches first, then coverage of the display, then pixel count or
		// letterbox area.
		int retval = 0;

		// Prefer a display space match for folio descriptor one.
		Map<Orientation, Integer> displaySpaceMatchScores1 = matchDisplaySpace(
				folioDescriptor1, portraitDisplaySpace,
				landscapeDisplaySpace, defaultOrientation);

		Integer score1 = (displaySpaceMatchScores1.get(Orientation.PORTRAIT).intValue())
				+ (displaySpaceMatchScores1.get(Orientation.LANDSCAPE).intValue());

		// Prefer a display space match for folio descriptor two.
		Map<Orientation, Integer> displaySpaceMatchScores2 = matchDisplaySpace(
				folioDescriptor2, portraitDisplaySpace,
				landscapeDisplaySpace, defaultOrientation);

		Integer score2 = (displaySpaceMatchScores2.get(Orientation.PORTRAIT).intValue())
				+ (displaySpaceMatchScores2.get(Orientation.LANDSCAPE).intValue());

		// Any exact match decides outright. Only the sign of the result is used.
		if (score1 > 0 || score2 > 0) {
			retval = score1.compareTo(score2);
		} else {
			// Determine if the FolioDescriptor dimensions are both larger than
			// the display space for both descriptors
			Map<Orientation, Integer> largerThanOptions1 = largerThanDisplaySpace(
					folioDescriptor1, portraitDisplaySpace,
					landscapeDisplaySpace);

			score1 = (largerThanOptions1.get(Orientation.PORTRAIT).intValue())
					+ (largerThanOptions1.get(Orientation.LANDSCAPE).intValue());

			Map<Orientation, Integer> largerThanOptions2 = largerThanDisplaySpace(
					folioDescriptor2, portraitDisplaySpace,
					landscapeDisplaySpace);

			score2 = (largerThanOptions2.get(Orientation.PORTRAIT).intValue())
					+ (largerThanOptions2.get(Orientation.LANDSCAPE).intValue());

			// The product is zero when at least one rendition covers no orientation. Differing
			// scores then favour the one covering more orientations. Two zeros favour the larger
			// pixel count.
			if (score1 * score2 == 0) {
				// Something is not larger than the display space
				if (score1 != score2) {
					retval = score1.compareTo(score2);
				} else {
					retval = (getFolioPixelCount(folioDescriptor1)
							.compareTo(getFolioPixelCount(folioDescriptor2)));
				}
			} else {
				// They are both larger. Prefer the smaller letterbox area.
				Map<Orientation, Integer> folioLetterBoxAreas1 = getFolioLetterBoxArea(
						folioDescriptor1, portraitDisplaySpace,
						landscapeDisplaySpace);

				// Both cover the display somewhere, so the smaller letterbox area in the default
				// orientation wins, hence the negation.
				score1 = folioLetterBoxAreas1.get(defaultOrientation);

				Map<Orientation, Integer> folioLetterBoxAreas2 = getFolioLetterBoxArea(
						folioDescriptor2, portraitDisplaySpace,
						landscapeDisplaySpace);

				score2 = folioLetterBoxAreas2.get(defaultOrientation);

				retval = -score1.compareTo(score2);
				
				// Equal in the default orientation, so the other orientation's area decides.
				if (retval == 0) {
					Orientation nonDefaultOrientation = defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
					score1 = folioLetterBoxAreas1.get(nonDefaultOrientation);
					score2 = folioLetterBoxAreas2.get(nonDefaultOrientation);
					retval = -score1.compareTo(score2);
				}
			}

		}

		return retval;
	}

}
