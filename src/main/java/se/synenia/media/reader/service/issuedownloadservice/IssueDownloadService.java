/*
 * Coordinates fetching, bundle downloading and opening of issues through static shared state.
 * IssueSpecifier gathers the target issue, context issue, part, article and page, and its
 * IssueFetcher sends the call to either downloadIssueBundle or fetchIssue. fetchIssue keeps each
 * FetchCompleteIssueJob in jobMap until removeJob is called, and the prioritize and cancel methods
 * act only on a job still in that map. Bundle downloads in progress and issues being opened are
 * published as fresh copies on BehaviorSubjects. Replica page and spread downloads run standalone
 * media jobs that copy media types into the issue model and save it to disk afterwards.
 */
package se.synenia.media.reader.service.issuedownloadservice;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.event.OpenIssueEvent;
import se.synenia.media.reader.job.DownloadIssueBundleJob;
import se.synenia.media.reader.job.DownloadIssueMediaJob;
import se.synenia.media.reader.job.FetchCompleteIssueJob;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.IssueMediaInfo;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.ReplicaPage;
import se.synenia.media.reader.model.ReplicaSpread;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.utils.StorageUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Static coordinator for issue downloads and openings. Jobs are keyed by issue identifier in
 * jobMap, and observers read progress through the BehaviorSubjects.
 */
public class IssueDownloadService {

	/**
	 * Identifiers whose bundle download has started and not yet finished or failed; after every
	 * change a copy is pushed to the subject so subscribers never hold the live list.
	 */
	private static List<IssueIdentifier> issueDownloadsInProgress = new ArrayList<>();
	private static BehaviorSubject<List<IssueIdentifier>> issueDownloadsInProgressSubject = BehaviorSubject.createDefault(new ArrayList<>());

	/**
	 * Holds the set of issues and articles currently being opened, starting empty; a new
	 * subscriber gets the current set at once.
	 */
	private static BehaviorSubject<Set<OpeningIssue>> issueOpenInProgressSubject = BehaviorSubject.createDefault(new HashSet<>());
	/**
	 * hide() exposes only the Observable side, so outside code can read the set but cannot push
	 * values into it.
	 */
	public static Observable<Set<OpeningIssue>> issueOpenInProgressFlow = issueOpenInProgressSubject.hide();

	/**
	 * Non-null only while downloadIssueBundle or fetchIssue is posting a job, and reset right
	 * after; those methods and getFetchingIdentifier all hold the class lock.
	 */
	private static IssueIdentifier fetchingIdentifier = null;

	/**
	 * At most one fetch job per identifier; registerJob replaces any earlier entry for the same
	 * identifier.
	 */
	private static final Map<IssueIdentifier, FetchCompleteIssueJob> jobMap = new HashMap<>();

	/**
	 * Stopping a job does not take it out of jobMap; only removeJob does, so getRecord can still
	 * return its record afterwards.
	 */
	public static synchronized void cancelJob(IssueIdentifier issueIdentifier) {
		FetchCompleteIssueJob job = jobMap.get(issueIdentifier);
		if (job != null) {
			job.stop();
		}
	}

	private static synchronized void downloadIssueBundle(IssueIdentifier issueIdentifier, boolean withOverlayProgressBar, final Callback callback) {
		fetchingIdentifier = issueIdentifier;
		// The wrapping callback keeps issueDownloadsInProgress in step with the job before passing
		// each event on to the caller's callback.
		ApiRequestHandler.postRequest(new DownloadIssueBundleJob(issueIdentifier, withOverlayProgressBar, new DownloadIssueBundleJob.Callback() {
			@Override
			public void onDownloadStarted() {
				issueDownloadsInProgress.add(issueIdentifier);
				issueDownloadsInProgressSubject.onNext(new ArrayList<>(issueDownloadsInProgress));
				callback.onDownloadStarted();
			}

			@Override
			public void hideProgressBar() {
				callback.hideProgressBar();
			}

			@Override
			public void onDownloadProgress(long downloaded, long total) {
				callback.onDownloadProgress(downloaded, total);
			}

			@Override
			public void onDownloaded(IssueIdentifier[] issueIdentifiers) {
				// One bundle can report several identifiers; each is removed and a snapshot is
				// published per removal. remove drops only the first matching entry, so an
				// identifier added by two starts needs two removals.
				for (IssueIdentifier identifier : issueIdentifiers) {
					issueDownloadsInProgress.remove(identifier);
					issueDownloadsInProgressSubject.onNext(new ArrayList<>(issueDownloadsInProgress));
				}
				callback.onDownloaded(issueIdentifiers);
			}

			@Override
			public void onFail() {
				issueDownloadsInProgress.remove(issueIdentifier);
				issueDownloadsInProgressSubject.onNext(new ArrayList<>(issueDownloadsInProgress));
				callback.onFail();
			}

			@Override
			public void restart() {
				// Posts a new job with the same arguments, which adds the identifier again when
				// that job reports its start.
				downloadIssueBundle(issueIdentifier, withOverlayProgressBar, callback);
			}
		}));
		fetchingIdentifier = null;
	}

	/**
	 * Returns without doing anything when the issue has no identifier, or when the page or its
	 * image media is null; the issue itself must not be null. The job runs through
	 * AsyncTask.execute, not through ApiRequestHandler.
	 */
	public static void downloadReplicaPage(
			Issue issue,
			ReplicaPage replicaPage,
			boolean withOverlayProgressBar,
			MediaDownloadedListener mediaDownloadedListener) {
		IssueIdentifier issueIdentifier = issue.getIdentifier();
		if (issueIdentifier == null) return;
		if (replicaPage == null) return;
		Media imageMedia = replicaPage.getImageMedia();
		if (imageMedia == null) return;
		Collection<IssueMediaInfo> issueMediaInfos = DownloadIssueMediaJob.singleton(
				issueIdentifier,
				imageMedia
		);
		AsyncTask.execute(new DownloadIssueMediaJob(
				issueIdentifier.getTitleId(),
				0,
				withOverlayProgressBar,
				issueMediaInfos,
				new DownloadIssueMediaJob.Adapter() {
					@Override
					public String getTargetPath(String checksum) {
						return StorageUtils.getMediaDir(issueIdentifier);
					}

					@Override
					public void onMediaCompleted(Media media, boolean completed) {}

					@Override
					public void onMediaDownloaded(Media media) {
						// Reads the page's media again and copies the downloaded type onto it only
						// when the checksums match. The listener receives the page's media, which
						// can be null, and not the downloaded object.
						Media imageMedia = replicaPage.getImageMedia();
						if (imageMedia != null) {
							if (imageMedia.getChecksum().equals(media.getChecksum())) {
								imageMedia.setType(media.getType());
							}
						}
						mediaDownloadedListener.onMediaDownloaded(imageMedia);
					}

					@Override
					public void onJobFinished() {
						// Saves the whole issue as JSON so that types copied into the model
						// survive a restart.
						StorageUtils.saveIssueToDisk(issueIdentifier, issue.toJson());
					}

				}));
	}

	public static void downloadReplicaSpread(
			Issue issue,
			ReplicaSpread replicaSpread,
			boolean withOverlayProgressBar,
			MediaDownloadedListener mediaDownloadedListener) {
		IssueIdentifier issueIdentifier = issue.getIdentifier();
		if (issueIdentifier == null) return;
		if (replicaSpread == null) return;
		// Pages without image media are skipped; a spread with no images still posts a job with an
		// empty list.
		List<IssueMediaInfo> issueMediaInfos = new ArrayList<>();
		for (ReplicaPage replicaPage : replicaSpread.getPages()) {
			Media imageMedia = replicaPage.getImageMedia();
			if (imageMedia != null) {
				issueMediaInfos.add(new IssueMediaInfo(issueIdentifier, imageMedia));
			}
		}
		ApiRequestHandler.postRequest(new DownloadIssueMediaJob(
				issueIdentifier.getTitleId(),
				0,
				withOverlayProgressBar,
				issueMediaInfos,
				new DownloadIssueMediaJob.Adapter() {
					@Override
					public String getTargetPath(String checksum) {
						return StorageUtils.getMediaDir(issueIdentifier);
					}

					@Override
					public void onMediaCompleted(Media media, boolean completed) {}

					@Override
					public void onMediaDownloaded(Media media) {
						// Every page whose image checksum matches gets the downloaded type. Unlike
						// downloadReplicaPage, the listener receives the downloaded media itself.
						for (ReplicaPage replicaPage : replicaSpread.getPages()) {
							Media imageMedia = replicaPage.getImageMedia();
							if (imageMedia != null) {
								if (imageMedia.getChecksum().equals(media.getChecksum())) {
									imageMedia.setType(media.getType());
								}
							}
						}
						mediaDownloadedListener.onMediaDownloaded(media);
					}

					@Override
					public void onJobFinished() {
						StorageUtils.saveIssueToDisk(issueIdentifier, issue.toJson());
					}

				}));
	}

	private static synchronized void fetchIssue(IssueIdentifier contextIssueIdentifier, final IssueIdentifier issueIdentifier,
												final int partId, final int articleId, final int spreadId, final int pageNr,
												final boolean prioritizeAllMedia, boolean showProgressBar, final Callback callback) {

		// Does nothing when getRecord returns a record for this identifier, so repeated calls for
		// one issue do not start a second job.
		boolean isInProgress = getRecord(issueIdentifier) != null;
		if (!isInProgress) {
			fetchingIdentifier = issueIdentifier;
			FetchCompleteIssueJob job = new FetchCompleteIssueJob(issueIdentifier, showProgressBar, prioritizeAllMedia,
					new FetchCompleteIssueJob.Callback() {
						@Override
						public void hideProgressBar() {
							callback.hideProgressBar();
						}

						@Override
						public void onFail() {
							callback.onFail();
						}

						@Override
						public void onIssueReady(Issue issue) {
							// Gives back the context identifier and the part, article and page
							// values from the call, so the receiver knows where to open the issue.
							callback.onIssueReady(contextIssueIdentifier, issue, partId, articleId, pageNr);
						}

						@Override
						public void onDownloaded() {
							// This job reports a single issue, so it is wrapped in a one-element
							// array to fit Callback.onDownloaded.
							callback.onDownloaded(new IssueIdentifier[]{issueIdentifier});
						}

						@Override
						public void restart() {
							fetchIssue(contextIssueIdentifier, issueIdentifier, partId, articleId, spreadId, pageNr,
									prioritizeAllMedia, showProgressBar, callback);
						}

					});

			// The job is registered before it is posted, so prioritize and cancel calls made right
			// after fetchIssue can find it.
			registerJob(job);
			ApiRequestHandler.postRequest(job);
			fetchingIdentifier = null;
		}
	}

	/**
	 * Context defaults to the issue itself and partId to -1 in these overloads.
	 */
	public static IssueSpecifier forIssue(IssueIdentifier issueIdentifier) {
		return new IssueSpecifier(issueIdentifier);
	}

	public static IssueSpecifier forIssue(IssueIdentifier issueIdentifier, int partId) {
		return new IssueSpecifier(issueIdentifier, partId);
	}

	public static IssueSpecifier forIssue(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
		return new IssueSpecifier(contextIssueIdentifier, issueIdentifier);
	}

	public static IssueSpecifier forIssue(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier, int partId) {
		return new IssueSpecifier(contextIssueIdentifier, issueIdentifier, partId);
	}

	public static synchronized IssueIdentifier getFetchingIdentifier() {
		return fetchingIdentifier;
	}

	/**
	 * Returns null when no job is registered, and otherwise whatever the job reports as its
	 * progress record.
	 */
	public static synchronized IssueProgressRecord getRecord(IssueIdentifier identifier) {
		FetchCompleteIssueJob job = jobMap.get(identifier);
		if (job == null) {
			return null;
		}
		return job.getProgressRecord();
	}

	public static Boolean isDownloadingIssue(IssueIdentifier issueIdentifier) {
		return issueDownloadsInProgress.contains(issueIdentifier);
	}

	public static Boolean isDownloadingIssue(IssueInfo issueInfo) {
		return isDownloadingIssue(issueInfo.getIdentifier());
	}

	/**
	 * Every prioritize method quietly does nothing when no fetch job is registered for the
	 * identifier.
	 */
	public static synchronized void prioritizeIssueMedia(IssueIdentifier issueIdentifier, Collection<String> coverChecksums) {
		FetchCompleteIssueJob job = jobMap.get(issueIdentifier);
		if (job == null) {
			return;
		}
		job.prioritizeMediaJobs(coverChecksums);
	}

	public static synchronized void prioritizeParts(IssueIdentifier issueIdentifier, Collection<Integer> articleIds) {
		FetchCompleteIssueJob job = jobMap.get(issueIdentifier);
		if (job == null) {
			return;
		}
		job.prioritizeArticleJobs(articleIds);
	}

	public static synchronized void prioritizeReplicaSpread(IssueIdentifier issueIdentifier, int spreadId) {
		FetchCompleteIssueJob job = jobMap.get(issueIdentifier);
		if (job == null) {
			return;
		}
		job.prioritizeReplicaSpread(spreadId);
	}

	private static synchronized void registerJob(FetchCompleteIssueJob job) {
		jobMap.put(job.getIssueIdentifier(), job);
	}

	/**
	 * Removes the entry by identifier and does not compare the stored job, so a newer job
	 * registered for the same issue is removed as well.
	 */
	public static synchronized void removeJob(FetchCompleteIssueJob job) {
		jobMap.remove(job.getIssueIdentifier());
	}

	/**
	 * Builder that describes what to open. The value -1 means unset for articleId, partId,
	 * spreadId and pageNr.
	 */
	public static class IssueSpecifier {

		private final IssueIdentifier contextIssueIdentifier;
		private final IssueIdentifier issueIdentifier;
		private int articleId = -1;
		private final int partId;
		private int spreadId = -1;
		private int pageNr = -1;

		private IssueSpecifier(IssueIdentifier issueIdentifier) {
			this(null, issueIdentifier, -1);
		}

		private IssueSpecifier(IssueIdentifier issueIdentifier, int partId) {
			this(null, issueIdentifier, partId);
		}

		private IssueSpecifier(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
			this(contextIssueIdentifier, issueIdentifier, -1);
		}

		private IssueSpecifier(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier, int partId) {
			// With no context identifier given, the issue is its own context.
			this.contextIssueIdentifier = contextIssueIdentifier != null ? contextIssueIdentifier : issueIdentifier;
			this.issueIdentifier = issueIdentifier;
			this.partId = partId;
		}

		private void registerOpening() {
			// Only a positive articleId counts as an article. For example, articleId 12 adds
			// OpeningIssue(id, 12), while the default -1 or 0 adds the whole-issue entry
			// OpeningIssue(id, -1).
			if (articleId > 0) {
				registerOpeningArticle(issueIdentifier, articleId);
			} else {
				registerOpeningIssue(issueIdentifier);
			}
		}

		private void registerOpeningArticle(IssueIdentifier issueIdentifier, int articleId) {
			// Copies the current set, changes the copy and publishes it, so no set already emitted
			// is changed later. Adding an entry that is already there leaves the set unchanged.
			Set<OpeningIssue> newSet = new HashSet<>(issueOpenInProgressSubject.getValue());
			newSet.add(OpeningIssue.article(issueIdentifier, articleId));
			issueOpenInProgressSubject.onNext(newSet);
		}

		private void registerOpeningIssue(IssueIdentifier issueIdentifier) {
			Set<OpeningIssue> newSet = new HashSet<>(issueOpenInProgressSubject.getValue());
			newSet.add(OpeningIssue.issue(issueIdentifier));
			issueOpenInProgressSubject.onNext(newSet);
		}

		/**
		 * Picks the entry by the same articleId test as registerOpening, so articleId must not
		 * change between open() and its callback or the wrong entry is removed.
		 */
		private void unregisterOpening() {
			if (articleId > 0) {
				unregisterOpeningArticle(issueIdentifier, articleId);
			} else {
				unregisterOpeningIssue(issueIdentifier);
			}
		}

		private void unregisterOpeningArticle(IssueIdentifier issueIdentifier, int articleId) {
			Set<OpeningIssue> newSet = new HashSet<>(issueOpenInProgressSubject.getValue());
			newSet.remove(OpeningIssue.article(issueIdentifier, articleId));
			issueOpenInProgressSubject.onNext(newSet);
		}

		private void unregisterOpeningIssue(IssueIdentifier issueIdentifier) {
			Set<OpeningIssue> newSet = new HashSet<>(issueOpenInProgressSubject.getValue());
			newSet.remove(OpeningIssue.issue(issueIdentifier));
			issueOpenInProgressSubject.onNext(newSet);
		}

		/**
		 * Marks the issue as opening until the progress bar hides, the fetch fails, or the issue
		 * is ready. If a fetch job for the issue already exists, the call does nothing.
		 */
		public void open() {
			if (getRecord(issueIdentifier) != null) {
				return;
			}
			// Registered before the fetch starts, so subscribers see the opening before any
			// callback can remove it.
			registerOpening();
			fetchIssue(contextIssueIdentifier, issueIdentifier, partId, articleId, spreadId, pageNr,
					false, false, new Callback() {
						@Override
						public void hideProgressBar() {
							unregisterOpening();
						}

						@Override
						public void onDownloaded(IssueIdentifier[] issueIdentifiers) {}

						@Override
						public void onDownloadProgress(long completed, long total) {}

						@Override
						public void onDownloadStarted() {}

						@Override
						public void onFail() {
							unregisterOpening();
						}

						@Override
						public void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {
							unregisterOpening();
							// Posts the page-aware open event, which also carries pageNr.
							OpenIssueEvent.postOpenPage(contextIssueIdentifier, issue, partId, articleId,pageNr);
						}
					});
		}

		/**
		 * Returns this so calls can be chained, as in forIssue(id).setArticleId(5).open().
		 */
		public IssueSpecifier setArticleId(int articleId) {
			this.articleId = articleId;
			return this;
		}

		public IssueSpecifier setPage(int spreadId, int pageNr) {
			this.spreadId = spreadId;
			this.pageNr = pageNr;
			return this;
		}

		/**
		 * Binds the specifier to a callback. The two download modes differ only in the overlay
		 * flag, and open() wraps the callback so that an open event is posted as well.
		 */
		public IssueFetcher with(final Callback callback) {
			return new IssueFetcher() {
				@Override
				public void automaticDownload() {
					boolean withOverlayProgressBar = true;
					downloadIssueBundle(issueIdentifier, withOverlayProgressBar, callback);
				}

				@Override
				public void fetch() {
					boolean prioritizeAllMedia = false;
					boolean withOverlayProgressBar = false;
					fetchIssue(contextIssueIdentifier, issueIdentifier, partId, articleId, spreadId, pageNr, prioritizeAllMedia,
							withOverlayProgressBar, callback);
				}

				@Override
				public void manualDownload() {
					boolean withOverlayProgressBar = false;
					downloadIssueBundle(issueIdentifier, withOverlayProgressBar, callback);
				}

				@Override
				public void open() {
					boolean prioritizeAllMedia = false;
					boolean withOverlayProgressBar = false;
					fetchIssue(contextIssueIdentifier, issueIdentifier, partId, articleId, spreadId, pageNr,
							prioritizeAllMedia, withOverlayProgressBar, new OpenEventCallbackWrapper(callback));
				}
			};
		}

		/**
		 * Adapts a listener that only handles onIssueReady; every other event is ignored.
		 */
		public IssueFetcher with(final IssueReadyListener issueReadyListener) {
			return with(new Callback() {
				@Override
				public void hideProgressBar() {}

				@Override
				public void onDownloaded(IssueIdentifier[] issueIdentifiers) {}

				@Override
				public void onDownloadProgress(long completed, long total) {}

				@Override
				public void onDownloadStarted() {}

				@Override
				public void onFail() {}

				@Override
				public void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {
					issueReadyListener.onIssueReady(contextIssueIdentifier, issue, partId, articleId, pageNr);
				}
			});
		}

		/**
		 * Forwards hide, download and failure events, drops progress and start events, and after
		 * onIssueReady posts OpenIssueEvent.post, which carries no page number.
		 */
		public static class OpenEventCallbackWrapper implements IssueDownloadService.Callback {

			private IssueDownloadService.Callback callback;

			public OpenEventCallbackWrapper(IssueDownloadService.Callback callback) {
				this.callback = callback;
			}

			@Override
			public void hideProgressBar() {
				callback.hideProgressBar();
			}

			@Override
			public void onDownloaded(IssueIdentifier[] issueIdentifiers) {
				callback.onDownloaded(issueIdentifiers);
			}

			@Override
			public void onDownloadProgress(long completed, long total) {
				return;
			}

			@Override
			public void onDownloadStarted() {
				return;
			}

			@Override
			public void onFail() {
				callback.onFail();
			}

			@Override
			public void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {
				callback.onIssueReady(contextIssueIdentifier, issue, partId, articleId, pageNr);
				OpenIssueEvent.post(contextIssueIdentifier, issue, partId, articleId);
			}

		}
	}

	/**
	 * Events from bundle downloads and complete-issue fetches; onIssueReady is called only along
	 * the fetch path.
	 */
	public interface Callback {
		void hideProgressBar();

		void onDownloaded(IssueIdentifier[] issueIdentifiers);

		void onDownloadProgress(long completed, long total);

		void onDownloadStarted();

		void onFail();

		void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr);
	}

	public interface IssueFetcher {

		void automaticDownload();

		void fetch();

		void manualDownload();

		void open();

	}

	/**
	 * Gives no-op onDownloaded and onFail, so subclasses must still implement the other four
	 * methods.
	 */
	public abstract static class BasicCallback implements Callback {

		public void onDownloaded(IssueIdentifier[] issueIdentifiers) {}

		public void onFail() {}

	}

	/**
	 * For download-only callers: onIssueReady does nothing.
	 */
	public abstract static class DownloadCallback implements Callback {

		public void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr) {}

	}

	public interface IssueReadyListener {

		void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int partId, int articleId, int pageNr);

	}

	public interface MediaDownloadedListener {

		void onMediaDownloaded(Media media);

	}

}
