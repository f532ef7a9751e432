/*
 * Builds a vertical Android form for editing a list of SiteRule entries, backed by a State object
 * that is passed in and outlives the view. On first use the constructor reads the saved rules from
 * the store on a background executor and posts the result back to the main thread. There the
 * result fills two lists: base, the last persisted copy, and draft, the working copy. The user
 * adds text through SiteRule.merge, toggles, edits or removes rows, and then saves the draft or
 * resets damaged data, each also through the executor. Every State change ends in notifyChanged,
 * which calls refresh on whichever editor is currently attached. State can be written to a Bundle
 * and rebuilt from one.
 */
package fun.belsabex.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fun.belsabex.vpn.core.SiteRule;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SiteRouting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The views only mirror State; every change to State and every view update happens on the main
 * thread, with background work limited to store calls.
 */
final class SiteRulesEditor extends LinearLayout {
    /**
     * Static and single-threaded, so reads, saves and resets from every editor instance run one at
     * a time in submission order; a save queued behind a load cannot overtake it.
     */
    private static final Executor io = Executors.newSingleThreadExecutor();
    /**
     * Brings background results back to the main looper, where State and the views are touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so onDetachedFromWindow can compare by identity and clear
     * state.changed only if it still points at this editor, not at a newer one sharing the same
     * State.
     */
    private final Runnable changed = this::refresh;
    private final State state;
    private final boolean russian;
    private final SecureStore store;
    private final TextInputLayout inputBox;
    private final TextInputEditText input;
    private final MaterialCheckBox include;
    private final MaterialButton add;
    private final TextView status;
    private final MaterialButton recover;
    private final MaterialButton save;
    private final TextView count;
    private final LinearLayout rows;

    /**
     * Builds the children in display order, attaches the text watcher, registers the refresh hook
     * and starts at most one load per State; the store is only called from the executor thread.
     */
    SiteRulesEditor(Context context, State state, boolean russian, SecureStore store) {
        super(context);
        this.state = state;
        this.russian = russian;
        this.store = store;
        setOrientation(VERTICAL);
        setTag("sites.editor");
        // The layout takes focus before its children, so the requestFocus calls here and in
        // addInput land on the layout itself rather than on the text field.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        addView(label(t("Только эти адреса — напрямую, без защиты VPN. Остальные — по правилам подписки.",
                        "Only these addresses connect directly, without VPN protection. Other traffic follows your subscription rules."),
                14, false));
        space(12);
        addView(button(t("Как работают адреса и маски", "How addresses and wildcards work"), false, () ->
                new MaterialAlertDialogBuilder(context)
                        .setTitle(t("Адреса без VPN", "Addresses outside VPN"))
                        .setMessage(t("example.com — сайт и, если выбрано ниже, все его поддомены.\n"
                                        + "=example.com — только этот домен.\n"
                                        + "*.example.com — любые поддомены, но не сам example.com.\n"
                                        + "git-*.example.com — маска внутри имени.\n"
                                        + "192.0.2.0/24 — IP-сеть.\n\n"
                                        + "Можно вставить HTTPS-ссылку или список, по одному адресу в строке. "
                                        + "Путь ссылки не учитывается: правило относится ко всему домену. "
                                        + "Строки с # — комментарии.\n\n"
                                        + "Не более 128 правил. Собственные исключения не меняют служебные DNS- и VPN-проверки.",
                                "example.com — the site and, when selected below, all subdomains.\n"
                                        + "=example.com — this exact hostname only.\n"
                                        + "*.example.com — all subdomains, not example.com itself.\n"
                                        + "git-*.example.com — a wildcard within a label.\n"
                                        + "192.0.2.0/24 — an IP network.\n\n"
                                        + "Paste an HTTPS URL or a list, one address per line. URL paths are ignored: a rule applies to the entire hostname. Lines starting with # are comments.\n\n"
                                        + "Up to 128 rules. Custom exceptions do not override internal DNS or VPN checks."))
                        .setPositiveButton(t("Понятно", "Got it"), null).show()));
        space(16);
        inputBox = new TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle);
        inputBox.setHint(t("Домен, маска, IP или список", "Domain, wildcard, IP or list"));
        inputBox.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        inputBox.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
        input = new TextInputEditText(inputBox.getContext());
        input.setBackground(null); input.setPadding(dp(16), dp(16), dp(16), dp(16));
        input.setMinHeight(dp(56));
        input.setTag("sites.input"); input.setTextSize(16); input.setMinLines(1); input.setMaxLines(4);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The 65,536-character cap matches State.restore, which drops restored input longer than
        // that.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(65_536)});
        // The text is set before the watcher is attached, so this initial fill does not run
        // onTextChanged; state.input already holds the same value.
        input.setText(state.input); inputBox.addView(input, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); addView(inputBox);
        include = new MaterialCheckBox(context);
        include.setText(t("Включая поддомены", "Include subdomains")); include.setMinHeight(dp(48));
        // Writes straight into state.subdomains, which addInput passes to SiteRule.merge on the
        // next add.
        include.setChecked(state.subdomains); include.setOnCheckedChangeListener((v, ok) -> state.subdomains = ok); addView(include);
        add = button(t("Добавить в список", "Add to list"), false, this::addInput); add.setTag("sites.add"); addView(add);
        // A minimum of three lines keeps the status area at a steady height as messages of
        // different lengths replace each other.
        space(20); status = label("", 14, false); status.setMinLines(3); status.setTag("sites.status");
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status); space(10);
        recover = button(t("Сбросить повреждённые правила…", "Reset damaged rules…"), false, this::confirmRecovery);
        recover.setTag("sites.recover"); addView(recover);

        // The save button is never added to this layout; it is handed out through saveControl()
        // for placement outside this view, and updateControls still drives its enabled state and
        // text.
        save = new MaterialButton(context, null, androidx.appcompat.R.attr.borderlessButtonStyle);
        save.setAllCaps(false); save.setTextSize(14); save.setMinHeight(dp(48)); save.setInsetTop(0); save.setInsetBottom(0);
        save.setTag("sites.save"); save.setOnClickListener(v -> save());
        space(20); count = label("", 18, true); addView(count); space(8);
        rows = new LinearLayout(context); rows.setOrientation(VERTICAL); rows.setTag("sites.rows");
        addView(rows, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            // Each keystroke copies the text into state.input, clears any field error and calls
            // only updateControls, so the rule rows are not rebuilt while the user types.
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                state.input = s.toString(); inputBox.setError(null); updateControls();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        state.changed = changed;
        // The loaded and loading flags keep a recreated editor on the same State from starting a
        // second read.
        if (!state.loaded && !state.loading) {
            state.loading = true;
            io.execute(() -> {
                List<SiteRule> rules; String error;
                try { rules = store.siteRules(); error = ""; }
                catch (Exception exception) {
                    // The code "site.saved" matches no specific key in errorText, so the status
                    // shows the generic read-or-save failure message.
                    rules = null; error = "site.saved"; AppState.log("site.read-failed; " + AppState.safeError(exception));
                }
                // Effectively final copies are needed because the main-thread lambda cannot
                // capture the reassigned locals.
                List<SiteRule> loaded = rules; String errorCode = error;
                main.post(() -> {
                    state.loading = false;
                    state.loaded = loaded != null;
                    // After a load, loaded and failed are always opposites; failed is what makes
                    // the recovery button visible.
                    state.failed = loaded == null;
                    state.error = errorCode;
                    // Two separate copies, so changes to draft never touch base and
                    // base.equals(draft) reliably means nothing is unsaved.
                    if (loaded != null) { state.base = new ArrayList<>(loaded); state.draft = new ArrayList<>(loaded); }
                    // If no editor is attached, changed is null and the State is updated silently;
                    // the next onAttachedToWindow refresh then shows the result.
                    state.notifyChanged();
                });
            });
        }
        // Shows the loading message or the restored lists at once, before any background result
        // arrives.
        refresh(); requestFocus();
    }

    @Override protected void onAttachedToWindow() {
        // Re-registers the hook that detaching may have cleared, then refreshes to pick up
        // anything that finished while detached.
        super.onAttachedToWindow(); state.changed = changed; refresh();
    }

    MaterialButton saveControl() { return save; }

    @Override protected void onDetachedFromWindow() {
        if (state.changed == changed) state.changed = null;
        super.onDetachedFromWindow();
    }

    private String t(String ru, String en) { return russian ? ru : en; }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(12) = round(33.0) = 33
     * and dp(16) = round(44.0) = 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(int id) { return ContextCompat.getColor(getContext(), id); }
    private TextView label(String text, int sp, boolean strong) {
        TextView value = new TextView(getContext()); value.setText(text);
        value.setTextSize(sp); value.setTextColor(color(strong ? R.color.on_surface : R.color.secondary_text));
        if (strong) value.setTypeface(null, android.graphics.Typeface.BOLD);
        value.setLineSpacing(dp(2), 1); return value;
    }
    private void space(int height) { addView(new Space(getContext()), new LayoutParams(1, dp(height))); }
    /**
     * primary chooses the filled style over the outlined one; every caller here passes false. The
     * layout params -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private MaterialButton button(String text, boolean primary, Runnable action) {
        MaterialButton button = new MaterialButton(getContext(), null,
                primary ? com.google.android.material.R.attr.materialButtonStyle
                        : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text); button.setTextSize(16); button.setAllCaps(false);
        button.setCornerRadius(dp(12)); button.setMinHeight(dp(52));
        button.setInsetTop(0); button.setInsetBottom(0);
        button.setLayoutParams(new LayoutParams(-1, -2)); button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * SiteRule.merge parses the typed text, which may hold several lines, and combines it with the
     * draft. A result equal to the draft means nothing new was added, so an error is shown and the
     * input is kept. Any exception is mapped through errorText, and both the draft and the input
     * stay unchanged.
     */
    private void addInput() {
        try {
            List<SiteRule> next = SiteRule.merge(state.input, state.draft, state.subdomains);
            if (next.equals(state.draft)) {
                inputBox.setError(t("Новых адресов нет: проверьте список или дубликаты.",
                        "No new addresses: check your list or duplicates."));
                return;
            }
            // state.input is cleared before input.setText(""), so the watcher and the later
            // refresh both see matching values, and refresh does not write the old text back.
            state.draft = next; state.input = ""; state.error = ""; input.setText(""); requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            refresh();
        } catch (Exception error) {
            inputBox.setError(errorText(AppState.safeError(error)));
        }
    }

    private void updateControls() {
        // Controls work only after a successful load and while no save or reset is running.
        boolean operable = state.loaded && !state.saving;
        input.setEnabled(operable); include.setEnabled(operable);
        add.setEnabled(operable && !state.input.trim().isEmpty());
        // Save also requires an empty input field: text that has not been added blocks saving, and
        // the status message asks the user to add it first.
        save.setEnabled(operable && !state.base.equals(state.draft) && state.input.trim().isEmpty());
        save.setText(state.saving ? t("Сохраняем…", "Saving…") : t("Сохранить", "Save"));
        // Message priority is loading, then error, then text not yet added, then no changes, then
        // unsaved changes; only the error case is colored as an error.
        String message = state.loading ? t("Загружаем правила…", "Loading rules…")
                : !state.error.isEmpty() ? errorText(state.error)
                : !state.input.trim().isEmpty() ? t("Сначала добавьте введённые адреса в список.", "Add the entered addresses to the list first.")
                : state.base.equals(state.draft) ? t("Сохранённые правила применяются при следующем подключении. VPN не прервётся сам.", "Saved rules apply on your next connection. VPN will not disconnect automatically.")
                : t("Есть несохранённые изменения. Они применятся при следующем подключении.", "Unsaved changes. They will apply on your next connection.");
        status.setText(message);
        status.setTextColor(color(state.error.isEmpty() ? R.color.secondary_text : R.color.error));
        recover.setVisibility(state.failed ? VISIBLE : GONE);
        // Recovery can be clicked only while the last load failed and no save, reset or load is in
        // progress.
        recover.setEnabled(state.failed && !state.saving && !state.loading);
    }

    private void refresh() {
        // Returns early while the input field is not yet assigned.
        if (input == null) return;
        // The text is written only when it differs, which avoids resetting the cursor and running
        // the watcher again on every refresh.
        if (!input.getText().toString().equals(state.input)) input.setText(state.input);
        updateControls();
        count.setText(t("Список адресов", "Address list") + " · " + state.draft.size() + " / 128");
        // All rows are rebuilt on each refresh; the row listeners capture the rule object rather
        // than its position.
        rows.removeAllViews();
        // The empty-list hint appears only after a successful load, so during loading or after a
        // failure the list area stays blank.
        if (state.loaded && state.draft.isEmpty()) {
            rows.addView(label(t("Пока нет исключений. Например, добавьте адрес рабочего Git-сервера.",
                    "No exceptions yet. For example, add your work Git server’s address."), 14, false));
            return;
        }
        for (SiteRule rule : state.draft) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(64));
            MaterialCheckBox check = new MaterialCheckBox(getContext());
            SpannableString title = new SpannableString(rule.value + "\n" + kind(rule));
            // The size and color spans cover only the second line, starting after the newline; for
            // "example.com" (11 characters) they run from index 12 to the end, shrinking the kind
            // text to 81.25%.
            title.setSpan(new RelativeSizeSpan(0.8125f), rule.value.length() + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setSpan(new ForegroundColorSpan(color(R.color.secondary_text)), rule.value.length() + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            check.setText(title); check.setTextSize(16); check.setMinHeight(dp(64));
            check.setChecked(rule.enabled); check.setEnabled(!state.saving); check.setTag("sites.rule." + rule.id());
            // The index is looked up again when the box is toggled, because the draft may have
            // changed since the row was built. The toggled copy from enabled(checked) replaces the
            // entry, and only updateControls runs, so the row views stay in place.
            check.setOnCheckedChangeListener((v, checked) -> {
                int index = indexOf(rule);
                if (index >= 0) {
                    state.draft.set(index, state.draft.get(index).enabled(checked));
                    state.error = ""; updateControls();
                }
            });
            row.addView(check, new LayoutParams(0, WRAP_CONTENT, 1));
            ImageButton more = new ImageButton(getContext()); more.setImageResource(R.drawable.ic_more);
            more.setImageTintList(ColorStateList.valueOf(color(R.color.secondary_text)));
            more.setScaleType(ImageView.ScaleType.CENTER); TypedValue background = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true);
            more.setBackgroundResource(background.resourceId); more.setPadding(0, 0, 0, 0);
            more.setContentDescription(t("Действия: ", "Actions: ") + rule.value); more.setEnabled(!state.saving);
            row.addView(more, new LayoutParams(dp(48), dp(48)));
            more.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(getContext(), more);
                // Item id 1 opens the edit dialog, and any other id, which here can only be 2,
                // removes the rule.
                menu.getMenu().add(0, 1, 0, t("Изменить", "Edit"));
                menu.getMenu().add(0, 2, 1, t("Удалить из списка", "Remove from list"));
                menu.setOnMenuItemClickListener(item -> {
                    int index = indexOf(rule);
                    // A rule that is no longer in the draft is ignored, and the menu click is
                    // still consumed.
                    if (index < 0) return true;
                    if (item.getItemId() == 1) edit(state.draft.get(index));
                    else { state.draft.remove(index); state.error = ""; refresh(); }
                    return true;
                });
                menu.show();
            });
            rows.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            View divider = new View(getContext()); divider.setBackgroundColor(color(R.color.outline_soft));
            rows.addView(divider, new LayoutParams(MATCH_PARENT, dp(1)));
        }
    }

    /**
     * DOMAIN, WILDCARD and HOST get their own labels; every other kind is labelled as IP, with a
     * "/" in the value marking a network instead of a single address.
     */
    private String kind(SiteRule rule) {
        switch (rule.kind) {
            case DOMAIN:
                return t("Домен и поддомены", "Domain and subdomains");
            case WILDCARD:
                return t("Маска домена", "Hostname wildcard");
            case HOST:
                return t("Точный домен", "Exact hostname");
            default:
                return t(rule.value.contains("/") ? "IP-сеть" : "IP-адрес", rule.value.contains("/") ? "IP network" : "IP address");
        }
    }
    /**
     * Matches on id() rather than equals, so an entry replaced by a copy, for example through
     * enabled(), is still found as long as its id() is unchanged.
     */
    private int indexOf(SiteRule rule) {
        for (int i = 0; i < state.draft.size(); i++) if (state.draft.get(i).id().equals(rule.id())) return i;
        return -1;
    }

    /**
     * Opens a one-rule editor that is prefilled from the original, with the subdomain box checked
     * only for DOMAIN rules.
     */
    private void edit(SiteRule original) {
        LinearLayout body = new LinearLayout(getContext()); body.setOrientation(VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), 0);
        TextInputLayout box = new TextInputLayout(getContext(), null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        box.setHint(t("Домен, маска или IP", "Domain, wildcard or IP"));
        box.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        box.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
        TextInputEditText field = new TextInputEditText(box.getContext()); field.setTag("sites.edit.input");
        field.setBackground(null); field.setPadding(dp(16), dp(16), dp(16), dp(16));
        field.setMinHeight(dp(56));
        field.setText(original.value); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2_048)}); box.addView(field); body.addView(box);
        MaterialCheckBox subdomains = new MaterialCheckBox(getContext());
        subdomains.setText(t("Включая поддомены", "Include subdomains"));
        subdomains.setChecked(original.kind == SiteRule.Kind.DOMAIN); subdomains.setMinHeight(dp(48)); body.addView(subdomains);
        AlertDialog dialog = new MaterialAlertDialogBuilder(getContext())
                .setTitle(t("Изменить адрес", "Edit address")).setView(body)
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .setPositiveButton(t("Готово", "Done"), null).create();
        // Replacing the positive button's click listener after the dialog is shown stops its
        // automatic dismissal, so a parse or validation error stays visible in the dialog.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
            try {
                // The replacement keeps the original's enabled flag, whatever the checkbox in its
                // row showed.
                SiteRule replacement = SiteRule.parse(field.getText().toString(), subdomains.isChecked()).enabled(original.enabled);
                List<SiteRule> next = new ArrayList<>(state.draft);
                // Unlike indexOf(rule), this lookup uses equals; if the original is no longer in
                // the draft, the dialog just closes without changes.
                int editedIndex = next.indexOf(original);
                if (editedIndex < 0) {
                    dialog.dismiss();
                    return;
                }
                next.set(editedIndex, replacement);
                // SiteRule.validated runs on the edited copy, so if it throws, for example on a
                // duplicate, the error is shown and state.draft is left as it was.
                state.draft = SiteRule.validated(next); state.error = ""; dialog.dismiss(); refresh();
            } catch (Exception exception) { box.setError(errorText(AppState.safeError(exception))); }
        }));
        dialog.show();
    }

    private void save() {
        // Repeats the enabling conditions from updateControls, so a click that arrives in a state
        // where save should be off does nothing.
        if (!state.loaded || state.saving || state.base.equals(state.draft) || !state.input.trim().isEmpty()) return;
        // The snapshot is what gets written and what base becomes on success, so later changes to
        // the draft cannot leak into the write.
        List<SiteRule> snapshot = new ArrayList<>(state.draft);
        state.saving = true; state.error = ""; refresh();
        io.execute(() -> {
            String error;
            try { store.saveSiteRules(snapshot); error = ""; }
            catch (Exception exception) { error = AppState.safeError(exception); AppState.log("site.save-failed; " + error); }
            String result = error;
            main.post(() -> {
                // On failure the error holds the safeError string: known keys get a specific
                // message in errorText, and anything else gets the generic one.
                state.saving = false; state.error = result;
                if (result.isEmpty()) {
                    state.base = new ArrayList<>(snapshot);
                    AppState.log("site.saved; count=" + snapshot.size());
                }
                state.notifyChanged();
            });
        });
    }

    /**
     * Asks for confirmation and then clears the stored rules through the store; the saving flag is
     * reused to lock the controls while this runs.
     */
    private void confirmRecovery() {
        if (!state.failed || state.saving || state.loading) return;
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(t("Сбросить правила сайтов?", "Reset site rules?"))
                .setMessage(t("Удалится только активный список исключений сайтов. "
                                + "Зашифрованная копия повреждённых правил останется в приватных данных приложения. "
                                + "Подписка и идентификатор устройства не изменятся.\n\n"
                                + "При следующем подключении личных исключений не будет: будут действовать правила подписки. "
                                + "Текущий VPN сам не переключится.",
                        "Only the active site-exceptions list will be reset. "
                                + "An encrypted copy of the damaged rules will stay in the app’s private data. "
                                + "Your subscription and device identity will not change.\n\n"
                                + "On the next connection, subscription routing will apply without your custom exceptions. "
                                + "The current VPN will not switch automatically."))
                .setNegativeButton(t("Отмена", "Cancel"), null)
                .setPositiveButton(t("Сбросить правила", "Reset rules"), (dialog, which) -> {
                    state.saving = true; state.error = ""; refresh();
                    io.execute(() -> {
                        String error;
                        try { store.resetCorruptSiteRules(); error = ""; }
                        catch (Exception exception) {
                            error = "site.saved";
                            AppState.log("site.recovery-failed; " + AppState.safeError(exception));
                        }
                        final String result = error;
                        main.post(() -> {
                            // On success the editor becomes a loaded, empty list with no pending
                            // input. On failure, failed stays true, so the recovery button remains
                            // available and the status shows the generic failure.
                            state.saving = false; state.error = result;
                            if (result.isEmpty()) {
                                state.loaded = true; state.failed = false;
                                state.base = new ArrayList<>(); state.draft = new ArrayList<>();
                                state.input = ""; AppState.log("site.recovered; count=0");
                            }
                            state.notifyChanged();
                        });
                    });
                }).show();
    }

    /**
     * Maps error keys to user text; any other key, including "site.saved" and raw exception
     * strings, falls through to the generic read-or-save message.
     */
    private String errorText(String key) {
        if (key.equals("site.limit"))
            return t("Не более 128 правил. Удалите лишние или сократите список.",
                    "Up to 128 rules. Remove extras or shorten the list.");
        if (key.equals("site.duplicate")) return t("Такое правило уже есть в списке.", "This rule is already in the list.");
        if (key.equals("site.network"))
            return t("Проверьте IP и длину сети. Для /24 укажите адрес сети, например 192.0.2.0/24.",
                    "Check the IP and network prefix. For /24, use a network address such as 192.0.2.0/24.");
        if (key.equals("site.address") || key.equals("site.mask"))
            return t("Проверьте адрес. Примеры: example.com, *.example.com, 192.0.2.1. Список не изменён.",
                    "Check the address. Examples: example.com, *.example.com, 192.0.2.1. Your list is unchanged.");
        return t("Не удалось прочитать или сохранить защищённые правила. Данные не заменены. Откройте диагностику в разделе помощи.",
                "Could not read or save encrypted rules. Existing data was not replaced. Open Diagnostics under Help.");
    }

    /**
     * Plain holder kept outside the view so the draft, the input and the load progress survive
     * when the editor is recreated; it is read and written only on the main thread.
     */
    static final class State {
        List<SiteRule> base = new ArrayList<>(); List<SiteRule> draft = new ArrayList<>();
        String input = ""; String error = ""; boolean subdomains = true;
        boolean loaded; boolean loading; boolean saving; boolean failed; Runnable changed;
        /**
         * Unsaved work means either the draft differs from base or text is still waiting to be
         * added, and it is counted only after a load.
         */
        boolean dirty() { return loaded && (!draft.equals(base) || !input.trim().isEmpty()); }
        void notifyChanged() { if (changed != null) changed.run(); }
        /**
         * input and subdomains are always stored, but the lists only when loaded and not saving.
         * If encoding fails, the lists are left out and restore returns a State that is not
         * loaded, so the editor reads from the store again.
         */
        Bundle bundle() {
            Bundle out = new Bundle(); out.putString("input", input); out.putBoolean("subdomains", subdomains);
            try {
                if (loaded && !saving) { out.putString("base", SiteRouting.encode(base).toString());
                    out.putString("draft", SiteRouting.encode(draft).toString()); }
            } catch (Exception ignored) {}
            return out;
        }
        /**
         * A null bundle gives a fresh State. Restored input longer than 65,536 characters is
         * discarded. Both lists must be present for loaded to be set, which skips the
         * constructor's read. A decode failure sets "site.saved" but leaves loaded false, so a
         * fresh read still runs, and if it succeeds it replaces that error with an empty string.
         */
        static State restore(Bundle bundle) {
            State state = new State(); if (bundle == null) return state;
            state.input = bundle.getString("input", ""); if (state.input.length() > 65_536) state.input = "";
            state.subdomains = bundle.getBoolean("subdomains", true);
            try {
                if (bundle.containsKey("base") && bundle.containsKey("draft")) {
                    state.base = SiteRouting.decode(new JSONArray(bundle.getString("base")));
                    state.draft = SiteRouting.decode(new JSONArray(bundle.getString("draft")));
                    state.loaded = true;
                }
            } catch (Exception ignored) { state.error = "site.saved"; }
            return state;
        }
    }
}
