/*
 * Hosts child fragments inside a LinearLayout whose view id is generated at runtime. addChild
 * commits an add transaction on the parent fragment manager when the layout exists; otherwise it
 * queues the fragment until onCreateView, which assigns the id and replays the queue through
 * addChild. removeChildren removes everything that was attached, and setVisibility shows or hides
 * the whole block.
 */
package app.forms;

import fenvirio.com.fenvirio.FenviRio.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class FragmentContainer extends Fragment {
    private LinearLayout container;
    private View rootView;
    private ArrayList attachedFragments;
    private int containerId;
    // Fragmentos añadidos antes de que exista la vista
    private ArrayList pendingFragments;
    /**
     * Shared by all instances so each created view gets a distinct id; the first call yields
     * 95001, the next 95002.
     */
    private static int idCounter = 95000;

    private int nextContainerId() {
        idCounter++;
        return idCounter;
    }

    public static FragmentContainer create() {
        FragmentContainer fragment = new FragmentContainer();
        return fragment;
    }

    public FragmentContainer() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup parent,
        Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_container, parent, false);
        container = rootView.findViewById(R.id.childContainer);
        // A fresh id per view keeps each container's add transactions aimed at its own layout when
        // several containers share one fragment manager.
        containerId = nextContainerId();
        container.setId(containerId);
        if (pendingFragments != null) {
            for (Object obj: pendingFragments) {
                // container is set by now, so each queued fragment takes the attach branch of
                // addChild and moves into attachedFragments.
                addChild((Fragment)obj);
            }
            pendingFragments.clear();
            pendingFragments = null;

        }

        return rootView;
    }

    public void addChild(Fragment fragment) {
        if (container != null) {
            // Uses the parent manager, so the children are added beside this fragment and placed
            // by the id set on the layout.
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.add(containerId, fragment);
            transaction.commit();
            if (attachedFragments == null) {
                attachedFragments = new ArrayList();
            }
            attachedFragments.add(fragment);
        }
        else {
            if (pendingFragments == null) {
                pendingFragments = new ArrayList();
            }
            pendingFragments.add(fragment);
        }

    }

    public void removeChildren() {
        if (attachedFragments != null) {
            FragmentManager manager = getParentFragmentManager();

            // Each child gets its own transaction; queued fragments not yet attached are not
            // touched here.
            for (Object obj: attachedFragments) {
                Fragment fragment = (Fragment)obj;
                FragmentTransaction  transaction = manager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();

            }
            attachedFragments.clear();
            attachedFragments = null;

        }
    }

    /**
     * Before the view is created this does nothing, and the setting is not kept for later.
     */
    public void setVisibility(int visibility) {
        if (rootView != null) {
            rootView.setVisibility(visibility);
        }
    }
}
