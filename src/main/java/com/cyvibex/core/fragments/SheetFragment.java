/*
 * Hosts a chain of content fragments inside a modal sheet. The sheet is either a Material bottom
 * sheet or, for the fullscreen style without a nav bar, a plain full-window dialog. The style and
 * the "allowNavigate" and "displayNavBar" flags come from the content's "data" object.
 * onCreateDialog picks the dialog, onStart sizes it and sets the sheet behavior, and onCreateView
 * builds an optional toolbar plus a child container and loads the initial content into it.
 * goToContent pushes later contents onto the child back stack, and Back pops them. When the stack
 * is empty, Back closes the sheet, and onDismiss tells the parent AppFragment.
 */
package com.cyvibex.core.fragments;

import com.google.android.material.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.Theme;
import com.cyvibex.core.tools.Color;

import org.json.JSONObject;

public class SheetFragment extends BottomSheetDialogFragment implements FragmentFactory.ContentFragment {

    // Definición de tipos de Sheet
    public static final String Medium = "m";
    /**
     * Codes compared with data "style". getStyle returns Medium when the style, the data or the
     * content is missing. An unknown code matches no case in onStart, which then only sets the
     * height.
     */
    public static final String Large = "l";
    public static final String Auto = "a";
    public static final String Fullscreen = "f";

    private JSONObject content; // Contenido completo
    private AppFragment appFragment; // Contenedor padre
    /**
     * Generated in onCreateView. loadInitialFragment and goToContent replace into it, and the
     * back-stack listener reads it.
     */
    private int contentContainerId;
    /**
     * Null unless shouldDisplayNavBar was true when the view was built.
     */
    private Toolbar toolbar;

    /**
     * The content must not be null, because it is serialised right away.
     */
    public static SheetFragment newInstance(JSONObject content, AppFragment fragment) {
        SheetFragment myFragment = new SheetFragment();
        Bundle args = new Bundle();
        // The content is also kept in the arguments, for a sheet re-created by the system.
        args.putString("content", content.toString());
        myFragment.setArguments(args);
        myFragment.content = content;
        myFragment.appFragment = fragment;
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system through the empty constructor: the content comes back from the
        // arguments, the parent is the app fragment restored in the activity's container.
        if (content == null) {
            try {
                // If the stored JSON cannot be parsed, content stays null. getStyle then returns
                // Medium through its catch, and the flag methods return false.
                content = new JSONObject(requireArguments().getString("content"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Fully qualified because the R imported in this file is the Material library's, which
            // provides design_bottom_sheet below.
            appFragment = (AppFragment) getParentFragmentManager().findFragmentById(com.cyvibex.core.R.id.container);
        }
    }

    public String getStyle() {
        try {
            // A null content throws here and is caught, so the result is Medium.
            JSONObject data = this.content.optJSONObject("data");
            if(data != null) {
                return data.optString("style", SheetFragment.Medium);
            } else {
                return SheetFragment.Medium;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return SheetFragment.Medium;
        }
    }

    public boolean allowNavigation() {
        try {
            // Defaults to false for null content, missing data or a missing key.
            JSONObject data = this.content != null ? this.content.optJSONObject("data") : null;
            if(data != null) {
                return data.optBoolean("allowNavigate", false);
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    public boolean shouldDisplayNavBar() {
        try {
            JSONObject data = this.content != null ? this.content.optJSONObject("data") : null;
            if(data != null) {
                // An explicit "displayNavBar" wins. Otherwise it follows allowNavigation, so
                // {"allowNavigate":true} shows the bar and
                // {"allowNavigate":true,"displayNavBar":false} hides it. Without data it is false.
                return data.optBoolean("displayNavBar", this.allowNavigation());
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Si es fullscreen y NO mostramos barra de navegación, usamos fullscreen dialog
        if (SheetFragment.Fullscreen.equals(getStyle()) && !shouldDisplayNavBar()) {
            Dialog dialog = new Dialog(
                    requireContext(),
                    android.R.style.Theme_Material_Light_NoActionBar
            );
            dialog.getWindow()
                    .getAttributes().windowAnimations =
                    android.R.style.Animation_Dialog;
            dialog.setContentView(new FrameLayout(requireContext())); // placeholder
            return dialog;
        }

        // En otros casos (estilo m, l, a o fullscreen con nav visible), usar bottom sheet
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                requireContext(),
                getTheme()
        ) {
            @Override
            public boolean dispatchKeyEvent(android.view.KeyEvent event) {
                // Back key-up is always consumed here. It either goes to the child FragmentManager
                // (when getBackStackEntryCount is positive) or closes the sheet, so the dialog's default cancel never
                // handles it.
                if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK &&
                        event.getAction() == android.view.KeyEvent.ACTION_UP) {

                    FragmentManager fm = getChildFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        close();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // Back is taken over in dispatchKeyEvent, so these settings mainly matter for taps outside
        // the sheet.
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        return bottomSheetDialog;
    }

    @Override
    public void onStart() {
        // Runs after super.onStart has shown the dialog, so its window and the design_bottom_sheet
        // view can be found.
        super.onStart();

        String style = getStyle();

        // Si estilo fullscreen y SIN nav bar: usar dialog sin bottom_sheet
        if (SheetFragment.Fullscreen.equals(style) && !shouldDisplayNavBar()) {
            // A plain Dialog wraps its content by default, so the window is stretched to the full
            // screen.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
            return;
        }

        // Otros casos: configurar BottomSheetBehavior (estilos m, l, a, fullscreen con nav bar)
        View bottomSheetInternal =
                getDialog().findViewById(R.id.design_bottom_sheet);

        if (bottomSheetInternal != null) {
            BottomSheetBehavior<View> behavior =
                    BottomSheetBehavior.from(bottomSheetInternal);

            // Ajustar altura base
            bottomSheetInternal.getLayoutParams().height =
                    ViewGroup.LayoutParams.MATCH_PARENT;

            switch (style) {
                case SheetFragment.Medium:
                    // Opens at half height, with the half stop at 50% of the screen.
                    behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    behavior.setFitToContents(false);
                    behavior.setHalfExpandedRatio(0.5f);
                    break;
                case SheetFragment.Large:
                    // Opens fully expanded, with a half stop at 90% that the user can drag down
                    // to.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setFitToContents(false);
                    behavior.setHalfExpandedRatio(0.9f);
                    break;
                case SheetFragment.Auto:
                    behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    // Fits to the content's own height, with no top offset when fully expanded.
                    behavior.setFitToContents(true);
                    behavior.setHalfExpandedRatio(0.5f);
                    behavior.setExpandedOffset(0);
                    break;
                case SheetFragment.Fullscreen:
                    // Fullscreen con barra de navegación visible
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setFitToContents(false);
                    behavior.setHalfExpandedRatio(0.9f);
                    // Neither draggable nor hideable, so only Back or the toolbar's close button
                    // can end it.
                    behavior.setDraggable(false);
                    behavior.setHideable(false);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // 1. Crear el contenedor principal vertical
        LinearLayout container_layout = new LinearLayout(requireContext());
        // A vertical stack: the optional toolbar on top, then the content container filling the
        // rest.
        container_layout.setOrientation(LinearLayout.VERTICAL);
        container_layout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // 2. Si debemos mostrar el Toolbar...
        if (shouldDisplayNavBar()) {
            configureToolbar(container_layout);
        }

        // 3. Crear el FrameLayout para el contenido
        FrameLayout fragmentContainer = new FrameLayout(requireContext());
        // A generated id, so it does not collide with ids inside the hosted fragments.
        int containerId = View.generateViewId();
        fragmentContainer.setId(containerId);
        // Height 0 with weight 1 gives the container all the space the toolbar leaves.
        LinearLayout.LayoutParams fragmentLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        fragmentContainer.setLayoutParams(fragmentLayoutParams);
        // Asegurarnos de que el contenedor pueda recibir foco para el back del Modal
        fragmentContainer.setFocusableInTouchMode(true);
        fragmentContainer.requestFocus();
        // Back is consumed only when getBackStackEntryCount reports a positive count. Otherwise it falls through to
        // the dialog's own key handling.
        fragmentContainer.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                FragmentManager fm = getChildFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                    return true;
                }
            }
            return false;
        });
        container_layout.addView(fragmentContainer);
        // Must be set before loadInitialFragment, which replaces into this id.
        this.contentContainerId = containerId;

        // 4. Cargar el fragmento inicial DESPUÉS de crear el contenedor
        loadInitialFragment();

        // Titles come from the top fragment's data "title", or an empty string if it has none. A
        // fragment that is neither a BaseContentFragment nor a SheetFragment leaves the title as
        // it was.
        if(shouldDisplayNavBar() && this.toolbar != null) {
            // Actualizar el título al cambiar la pila de fragmentos
            getChildFragmentManager().addOnBackStackChangedListener(() -> {
                Fragment current = getChildFragmentManager().findFragmentById(this.contentContainerId);
                JSONObject currentContent = null;
                if(current instanceof BaseContentFragment) {
                    currentContent = ((BaseContentFragment) current).getContent();
                } else if(current instanceof SheetFragment) {
                    currentContent = ((SheetFragment) current).content;
                }
                if(currentContent != null) {
                    String newTitle = "";
                    try {
                        JSONObject data = currentContent.optJSONObject("data");
                        if (data != null) {
                            newTitle = data.optString("title", "");
                        }
                        this.toolbar.setTitle(newTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return container_layout;
    }

    /**
     * Padding is in raw pixels. The field is assigned first, so getToolbar already returns this
     * toolbar during configureSheet. The data colours are applied after it.
     */
    private void configureToolbar(LinearLayout container) {
        Context ctx = requireContext();
        // 1. Crear Toolbar
        this.toolbar = new Toolbar(ctx);
        this.toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.toolbar.setPadding(32, 24, 32, 8);

        Theme theme = new Theme((MainActivityInterface) this.appFragment.getActivity(), this.appFragment.getApp());
        theme.configureSheet(this);

        try {
            JSONObject data = this.content.optJSONObject("data");
            if (data != null) {
                // An empty value means the data sets no colour, so whatever configureSheet set is
                // kept.
                String bgColor = data.optString("navBarBackgroundColor", "");
                String textColor = data.optString("navBarTextColor", "");

                if (!bgColor.isEmpty()) {
                    this.toolbar.setBackgroundColor(Color.iOSAlphaColor(bgColor));
                }
                if (!textColor.isEmpty()) {
                    this.toolbar.setTitleTextColor(Color.iOSAlphaColor(textColor));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 2. Crear botón de cerrar (X) final
        AppCompatImageButton closeButton = new AppCompatImageButton(ctx);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackground(null);
        ActionBar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Places the close button at the toolbar's end, opposite the title.
        layoutParams.gravity = Gravity.END;
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(v -> close());

        this.toolbar.addView(closeButton);
        // NOTA: El título se pondrá después - después de cargar el fragmento inicial
        container.addView(this.toolbar);
    }

    /**
     * Allows state loss, so closing still works after the activity has saved its state.
     */
    public void close() {
        dismissAllowingStateLoss();
    }

    /**
     * Returns quietly, showing an empty sheet, when there is no data, no "content" id, or the
     * factory gives no fragment for it. The fragment is committed without a back-stack entry, so
     * Back on it closes the sheet.
     */
    private void loadInitialFragment() {
        Fragment fragment;
        try {
            if (!this.content.has("data"))
                return;
            JSONObject data = this.content.optJSONObject("data");
            String contentId = data.optString("content");
            if (contentId.isEmpty())
                return;

            JSONObject contentData = this.appFragment.getApp().getContent(contentId, true);
            fragment = (Fragment) FragmentFactory.getFragment(contentData, this.appFragment);
            if (fragment == null)
                return;

            // Título del contenido inicial en el toolbar
            if (shouldDisplayNavBar() && this.toolbar != null) {
                try {
                    JSONObject contentInfo = contentData.optJSONObject("data");
                    String title = contentInfo != null ? contentInfo.optString("title", "") : "";
                    this.toolbar.setTitle(title);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            // The commit is immediate, so the fragment is already in place when onCreateView
            // returns.
            getChildFragmentManager().beginTransaction().replace(contentContainerId, fragment).commitNowAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the parent the sheet is gone, whether it closed by Back, the close button, an
        // outside tap or a swipe.
        this.appFragment.sheetClosed(this);
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // No lanza intents
    }

    /**
     * Ignored until the view exists, since the container is created in onCreateView.
     * Non-navigable contents (actions, calendar events, alerts, relations, external links and
     * videos) start their intent instead of being shown.
     */
    public void goToContent(JSONObject content) {
        // getView is null before onCreateView and after onDestroyView, and in both cases the
        // container does not exist.
        if(getView() != null) {
            Fragment fragment = (Fragment) FragmentFactory.getFragment(content, appFragment);
            if (fragment != null) {
                if (!((FragmentFactory.ContentFragment)fragment).createNavigableFragment()) {
                    ((FragmentFactory.ContentFragment)fragment).startPendingIntent(getActivity());
                } else {
                    // The content's "id" is passed to addToBackStack along with the replace, unlike the initial
                    // fragment.
                    getChildFragmentManager().beginTransaction().replace(contentContainerId, fragment).addToBackStack(content.optString("id")).commitAllowingStateLoss();
                }
            }
        }
    }
}
