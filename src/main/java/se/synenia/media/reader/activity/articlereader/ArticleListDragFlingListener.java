/*
 * Lets the user drag the article list in from the left, and on release decides whether it snaps
 * open or closed. The translation captured at touch-down is the base for every move. Any running
 * animation is stopped, so the finger sets the position directly.
 */
package se.synenia.media.reader.activity.articlereader;

import android.view.View;

import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.DragFlingDetector;
import se.synenia.media.reader.utils.ViewUtils;

public class ArticleListDragFlingListener implements DragFlingDetector.Listener {

    private View articleListContainer = null;
    private float touchDownTranslationX = 0;
    private AnimatedValue articleListAnimator = null;
    private ArticleReaderActivity articleReaderActivity = null;

    public ArticleListDragFlingListener(AnimatedValue articleListAnimator,
            View articleListContainer,
            ArticleReaderActivity articleReaderActivity) {
        this.articleReaderActivity = articleReaderActivity;
        this.articleListAnimator = articleListAnimator;
        this.articleListContainer = articleListContainer;
    }

    @Override
    public void onActionDown() {
        touchDownTranslationX = articleListContainer.getTranslationX();
    }

    @Override
    public void onActionUp(float dx, float dy, float velX, float velY) {
        articleListAnimator.stopAnimation();
        // Clamped to 0 or less, so the list can be dragged toward closed but never past its fully
        // shown position.
        float tx = Math.min(0, touchDownTranslationX + dx);
        articleReaderActivity.setArticleListTranslation(tx, true);

        boolean show;
        float minSpeed = ViewUtils.dpToPx(200);
        float visibleWidth = articleListContainer.getTranslationX() + articleListContainer.getWidth();
        // A fast, mostly horizontal fling is decided by its direction. Otherwise the list opens
        // when at least half of it is visible: for example, a width of 300 and a translation of
        // -120 leave 180 px visible, which is at least 150, so the list is shown.
        if (Math.abs(velX) > minSpeed && Math.abs(velX) > Math.abs(velY)) {
            show = velX > 0;
        } else {
            show = visibleWidth >= articleListContainer.getWidth() * 0.5f;
        }

        if (show) {
            articleReaderActivity.showArticleList();
        } else {
            articleReaderActivity.hideArticleList();
        }
    }

    @Override
    public void onMove(float dx, float dy) {
        articleListAnimator.stopAnimation();
        float tx = Math.min(0, touchDownTranslationX + dx);
        articleReaderActivity.setArticleListTranslation(tx, false);
    }
}
