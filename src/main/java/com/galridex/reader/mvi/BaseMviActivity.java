package com.galridex.reader.mvi;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

/**
 * Base of the MVI screens (login): the screen names its view model and renders each view state
 * that the view model publishes. It also hands the screens the app's session (SessionUtility)
 * and Application (ApplicationLevel); the screens were written with several names for each, all
 * kept here. Written in Java so that Kotlin screens may read them as properties too
 * (viewModel, configInfo, messageProvider).
 */
public abstract class BaseMviActivity<S, E, VM extends MviViewModel<S, E>> extends AppCompatActivity {

    private boolean observing;

    public abstract VM getViewModel();

    public abstract void renderViewState(S viewState);

    /** Starts rendering the view model's states; safe to call more than once. */
    protected void setupActivity() {
        if (observing) {
            return;
        }
        observing = true;
        getViewModel().getViewState().observe(this, state -> {
            if (state != null) {
                renderViewState(state);
            }
        });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActivity();
    }

    // ---- the session (SessionUtility) ----

    public SessionUtility sessionUtility() {
        return SessionUtility.getInstance(this);
    }

    public SessionUtility getSessionUtility() {
        return sessionUtility();
    }

    public SessionUtility getUserSession() {
        return sessionUtility();
    }

    public SessionUtility getUserPrefs() {
        return sessionUtility();
    }

    public SessionUtility getConfigInfo() {
        return sessionUtility();
    }

    // ---- the Application (ApplicationLevel): user state and localized labels ----

    public ApplicationLevel appController() {
        return (ApplicationLevel) getApplication();
    }

    public ApplicationLevel appLevel() {
        return appController();
    }

    public ApplicationLevel getAppLevel() {
        return appController();
    }

    public ApplicationLevel getAppSession() {
        return appController();
    }

    public ApplicationLevel getLocalizer() {
        return appController();
    }

    public ApplicationLevel getMessageProvider() {
        return appController();
    }
}
