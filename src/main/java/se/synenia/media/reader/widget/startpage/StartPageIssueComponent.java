package se.synenia.media.reader.widget.startpage;

import android.view.View;

import se.synenia.media.reader.database.IssueComponentDataSource;

/**
 * A start page component that shows issues from a data source. A title group gives each child
 * component its own data source and adds the child's content view to its own layout.
 */
public abstract class StartPageIssueComponent extends StartPageProgressComponent {

    /**
     * The view a title group adds to its own layout.
     */
    public abstract View getContentView();

    public abstract void setDataSource(IssueComponentDataSource dataSource);

    /**
     * Components that hand out their data source override this; the others keep theirs to
     * themselves.
     */
    public IssueComponentDataSource getDataSource() {
        // Callers must handle null, which is the default here.
        return null;
    }
}
