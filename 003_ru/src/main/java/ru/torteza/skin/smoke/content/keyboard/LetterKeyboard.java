/*
 * Drives an on-screen letter keyboard whose buttons come from a prebuilt panel tree. The
 * constructor finds the control buttons and the two letter panels by name, routes their clicks to
 * the inner listeners, and collects the letter buttons into a row/column grid. init must run
 * before the keys mean anything: it picks the starting layout and case, then refreshKeys writes a
 * character from the layout into each grid button. The listeners change the shared layout and case
 * fields and call refreshKeys again, while typed characters, spaces and deletions go out to the
 * registered KeyboardListeners.
 */
package ru.torteza.skin.smoke.content.keyboard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.KeySettings;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.SetConfiguration;
import ru.torteza.gui2.keyboard.loader.SetLoader;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class LetterKeyboard extends BaseKeyboard
{
  /**
   * Maps the set keys "set1" to "set3" to layout names; it is read once from the loader on the
   * first init and kept after that.
   */
  private Map<String, String> keyMapping;
  private SetLoader setLoader;
  private String currentLayout;
  /**
   * Layouts the lang button cycles through, copied from the keyboard, with "dgtl" renamed to
   * "symb".
   */
  private List<String> layoutNames;
  private KeyboardCase keyCase;
  /**
   * True only when the keyboard's default case is Mixed. That enables the capitalise-after-space
   * behaviour in KeyListener2.
   */
  private boolean mixedCaseAllowed;
  private boolean caseOneShot;

  private Button capsButton;
  private Button symbButton;
  private Button spaceButton;
  private Button langButton;
  private Button delButton;
  /**
   * Letter buttons indexed as [row][column]; the indexes match SetConfiguration.get(row, column).
   * Each row is replaced by a sized array when its panel is bound.
   */
  private Button[][] letterRows;

  private Panel line1Panel;
  private Panel line23Panel;

  private CaseListener caseListener;
  private KeyListener2 keyListener;

  /**
   * Matches child widgets by name, not by position. A control button missing from the panel leaves
   * its field null, and any exception stops the scan and is only reported.
   */
  public LetterKeyboard(Panel keyboardPanel, SetLoader setLoader)
  {
    super("LetterKeyboard", keyboardPanel);

    layoutNames = new LinkedList<String>();

    try
    {
      this.setLoader = setLoader;
      keyListener = new KeyListener2();
      letterRows = new Button[3][13];

      rootPanel.updateLayout();

      for(int i = 0; i < rootPanel.getChildCount(); i++)
      {
        Component item = rootPanel.getChild(i).getWidget();
        String itemName = rootPanel.getChild(i).getName();

        if(item instanceof ClickButton)
        {
          ClickButton cb = (ClickButton) item;

          if("capsButton".equals(itemName))
          {
            capsButton = (Button) rootPanel.getChild(i);
            capsButton.setMouseEventCheckSelection(true);

            caseListener = new CaseListener();
            // The caps listener is also kept in a field so KeyListener2 can fire it directly for a
            // one-shot case change.
            SkinUiUtils.replaceActionListener(cb, caseListener);
          }
          else if("symbButton".equals(itemName))
          {
            symbButton = (Button) rootPanel.getChild(i);
            SkinUiUtils.replaceActionListener(cb, new SymbListener());
          }
          else if("spaceButton".equals(itemName))
          {
            spaceButton = (Button) rootPanel.getChild(i);
            // Space and delete share the letter listener, which tells them apart by comparing the
            // event source with these widgets.
            SkinUiUtils.replaceActionListener(cb, keyListener);
          }
          else if("langButton".equals(itemName))
          {
            langButton = (Button) rootPanel.getChild(i);
            langButton.setMouseEventCheckSelection(true);
            SkinUiUtils.replaceActionListener(cb, new LangListener());
          }
          else if("delButton".equals(itemName))
          {
            delButton = (Button) rootPanel.getChild(i);
            SkinUiUtils.replaceActionListener(cb, keyListener);
          }
        }
        else if(item instanceof JPanel)
        {
          if("LetterLine1Panel".equals(itemName))
          {
            line1Panel = (Panel) rootPanel.getChild(i);
            line1Panel.updateLayout();
          }
          else if("LetterLine23Panel".equals(itemName))
          {
            line23Panel = (Panel) rootPanel.getChild(i);
            line23Panel.updateLayout();
          }
        }
      }

      bindLine1();
      bindLine23();
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  /**
   * Binds the first letter row. A child counts only if it is a ClickButton that is also among the
   * Swing panel's actual components, so children not added to the JPanel are skipped.
   */
  private void bindLine1()
  {
    if(Widget.isNotEmpty(line1Panel))
    {
      List<Button> lets = new ArrayList<Button>();

      List components = Arrays.asList(((JPanel) line1Panel.getWidget()).getComponents());

      for(int i = 0; i < line1Panel.getChildCount(); i++)
      {
        Component item;

        if(((item = line1Panel.getChild(i).getWidget()) instanceof ClickButton) && components.contains(item))
        {
          ClickButton cb = (ClickButton) item;
          SkinUiUtils.replaceActionListener(cb, keyListener);
          lets.add((Button) line1Panel.getChild(i));
        }
      }

      letterRows[0] = lets.toArray(new Button[0]);
    }
  }

  /**
   * Splits one two-row panel into grid rows 1 and 2. Children are added first and the split is
   * checked afterwards, so the child at the column-count index still lands in row 1. For example,
   * with 12 cell columns and 26 button children, row 1 gets children 0 to 12 and row 2 gets 13 to
   * 25. k stops the split from happening more than once.
   */
  private void bindLine23()
  {
    if(Widget.isNotEmpty(line23Panel))
    {
      List<Button> lets = new ArrayList<Button>();

      int k = 0;
      List components = Arrays.asList(((JPanel) line23Panel.getWidget()).getComponents());

      for(int i = 0; i < line23Panel.getChildCount(); i++)
      {
        Component item;

        if(((item = line23Panel.getChild(i).getWidget()) instanceof ClickButton) && components.contains(item))
        {
          ClickButton cb = (ClickButton) item;
          SkinUiUtils.replaceActionListener(cb, keyListener);
          lets.add((Button) line23Panel.getChild(i));
        }

        // the panel holds two rows: split them once the first row's columns are passed
        if(i >= line23Panel.getCellColumnCount() && k == 0)
        {
          letterRows[k + 1] = lets.toArray(new Button[0]);
          lets = new ArrayList<Button>();
          k++;
        }
      }

      letterRows[k + 1] = lets.toArray(new Button[0]);
    }
  }

  @Override
  public final void init(Keyboard keyboard)
  {
    try
    {
      if(this.keyboard == keyboard)
      {
        return;
      }

      this.keyboard = keyboard;

      if(keyboard.getLayoutNames() != null)
      {
        layoutNames = new LinkedList<String>(keyboard.getLayoutNames());
      }

      // the digital layout is shown as the symbol layout
      if(layoutNames.indexOf("dgtl") >= 0)
      {
        // Only the first "dgtl" entry is renamed.
        layoutNames.set(layoutNames.indexOf("dgtl"), "symb");
      }

      if(keyMapping == null)
      {
        keyMapping = setLoader.readKeyMapping();
      }

      // Runs before currentLayout is chosen. Its checks use the keyboard's own layout list and the
      // key mapping, not currentLayout.
      updateButtonStates();

      // Gives a starting layout from the first mapped set, but the first entry of layoutNames
      // overrides it whenever the keyboard supplies any layouts.
      if(keyMapping.get("set1") != null)
      {
        currentLayout = keyMapping.get("set1");
      }
      else if(keyMapping.get("set2") != null)
      {
        currentLayout = keyMapping.get("set2");
      }
      else if(keyMapping.get("set3") != null)
      {
        currentLayout = keyMapping.get("set3");
      }

      if(!layoutNames.isEmpty())
      {
        currentLayout = layoutNames.get(0);
      }

      keyCase = keyboard.getDefaultCase();
      mixedCaseAllowed = keyCase == KeyboardCase.Mixed;
      // Nothing shown here sets this flag to true. KeyListener2 fires the case toggle only when it
      // is set.
      caseOneShot = false;

      refreshKeys();
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  @Override
  public final void setKeysEnabled(boolean enableValue)
  {
    // Enables every button first, then updateButtonStates turns off the ones the keyboard type
    // does not allow. Reversing the order would re-enable caps, space, symb or lang on a digital
    // keyboard.
    super.setKeysEnabled(enableValue);

    try
    {
      getPanel().setEnabled(enableValue);

      if(capsButton != null)
      {
        capsButton.setEnabled(enableValue);
      }

      if(symbButton != null)
      {
        symbButton.setEnabled(enableValue);
      }

      if(spaceButton != null)
      {
        spaceButton.setEnabled(enableValue);
      }

      if(langButton != null)
      {
        langButton.setEnabled(enableValue);
      }

      if(delButton != null)
      {
        delButton.setEnabled(enableValue);
      }

      for(Button[] letter : letterRows)
      {
        for(Button b : letter)
        {
          b.setEnabled(enableValue);
        }
      }

      updateButtonStates();
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  /**
   * Hides the root panel while the enabled flags change and shows it again at the end. Nothing
   * changes when no keyboard has been set by init.
   */
  private void updateButtonStates()
  {
    rootPanel.getWidget().setVisible(false);

    if(keyboard != null)
    {
      if(Widget.isNotEmpty(capsButton))
      {
        capsButton.getWidget().setEnabled(keyboard.isAllowChangeCase() && keyboard.getType() != KeyboardType.Digital);
      }

      if(Widget.isNotEmpty(spaceButton))
      {
        spaceButton.getWidget().setEnabled(keyboard.getType() != KeyboardType.Digital);
      }

      if(Widget.isNotEmpty(symbButton))
      {
        // The symbol key works only when the keyboard offers more than one layout and one of them
        // is the layout mapped to "set1".
        if(keyMapping != null && keyboard.getLayoutNames() != null && keyboard.getLayoutNames().size() > 1)
        {
          symbButton.getWidget().setEnabled(keyboard.getLayoutNames().contains(keyMapping.get("set1")));
        }
        else
        {
          symbButton.getWidget().setEnabled(false);
        }
      }

      if(Widget.isNotEmpty(langButton))
      {
        langButton.getWidget().setEnabled(layoutNames != null && layoutNames.size() > 1 && keyboard.getType() != KeyboardType.Digital);
      }
    }

    rootPanel.getWidget().setVisible(true);
  }

  /**
   * Needs both an entry and a non-null title, so an entry without a title counts as absent.
   */
  private static boolean hasKeySetting(Map<String, KeySettings> keySettings, String setName)
  {
    if(setName == null || keySettings == null || keySettings.isEmpty())
    {
      return false;
    }

    return keySettings.get(setName) != null && keySettings.get(setName).getTitle() != null;
  }

  private boolean isCurrentLayout(String setName)
  {
    if(setName == null || setName.isEmpty() || currentLayout == null || currentLayout.isEmpty())
    {
      return false;
    }

    return setName.equals(currentLayout);
  }

  /**
   * Shows the "set1on" title while the symbol button is not selected and "set1off" while it is. A
   * layout-specific key such as "set1on" + "ru" = "set1onru" overrides the generic title when
   * present.
   */
  private void updateSymbTitle(Map<String, KeySettings> keys)
  {
    try
    {
      if(keys == null)
      {
        return;
      }

      // Assumes symbButton was found; a missing button throws here and is only reported.
      if(!((JButton) symbButton.getWidget()).isSelected())
      {
        if(hasKeySetting(keys, "set1on"))
        {
          symbButton.setTitle(keys.get("set1on").getTitle());
        }

        if(hasKeySetting(keys, "set1on" + currentLayout))
        {
          symbButton.setTitle(keys.get("set1on" + currentLayout).getTitle());
        }
      }
      else
      {
        if(hasKeySetting(keys, "set1off"))
        {
          symbButton.setTitle(keys.get("set1off").getTitle());
        }

        if(hasKeySetting(keys, "set1off" + currentLayout))
        {
          symbButton.setTitle(keys.get("set1off" + currentLayout).getTitle());
        }
      }
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  private void updateLangButton(Map<String, KeySettings> keys)
  {
    try
    {
      // Skips the update while the set1 layout is showing. The "setName" property then still holds
      // the last language layout, which the symbol and lang listeners use to switch back.
      if(langButton == null ||
          keyMapping == null || isCurrentLayout(keyMapping.get("set1")))
      {
        return;
      }

      ClickButton langButton = (ClickButton) this.langButton.getWidget();
      langButton.putClientProperty("setName", currentLayout);
      langButton.setIcon(XmlguiImageStore.getInstance().getIcon("buttons/keyboard/langs/" + currentLayout + ".png"));

      // The title text is cleared whenever an icon image was found for the layout, so the
      // layout-specific title appears only when there is no icon.
      if(keys == null || langButton.getIcon() != null || !hasKeySetting(keys, currentLayout))
      {
        langButton.setText("");
      }
      else
      {
        langButton.setText(keys.get(currentLayout).getTitle());
      }
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  /**
   * A null locale means the JVM default. Titles are reloaded only when the locale really changes,
   * so repeating the same locale does nothing.
   */
  @Override
  public final void setLocale(Locale locale)
  {
    try
    {
      if(locale == null)
      {
        locale = Locale.getDefault();
      }

      if(!locale.equals(this.locale))
      {
        this.locale = locale;

        Map<String, KeySettings> keys = setLoader.readKeySettings(locale);

        if(keys != null)
        {
          updateCaseTitles(keys);

          // The lang and symbol titles are updated only when the settings define "set1"; caps,
          // space and backspace titles do not depend on it.
          if(keys.get("set1") != null)
          {
            updateLangButton(keys);
            updateSymbTitle(keys);
          }

          if(keys.get("backspace") != null)
          {
            delButton.setTitle((keys.get("backspace")).getTitle());
          }
        }
      }
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  /**
   * For caps and space, the generic title is set first and a layout-specific key (for example
   * "caps" + currentLayout) overrides it. Assumes both buttons exist when keys is non-null.
   */
  private void updateCaseTitles(Map<String, KeySettings> keys)
      throws GUIException
  {
    if(keys != null)
    {
      if(keys.get("caps") != null)
      {
        capsButton.setTitle((keys.get("caps")).getTitle());
      }

      if(hasKeySetting(keys, "caps" + currentLayout))
      {
        capsButton.setTitle((keys.get("caps" + currentLayout)).getTitle());
      }

      if(keys.get("space") != null)
      {
        spaceButton.setTitle((keys.get("space")).getTitle());
      }

      if(hasKeySetting(keys, "space" + currentLayout))
      {
        spaceButton.setTitle((keys.get("space" + currentLayout)).getTitle());
      }
    }
  }

  @Override
  public final void addKeyboardListener(KeyboardListener listener)
  {
    if(listener != null)
    {
      listeners.add(listener);
    }
  }

  /**
   * Repaints the whole keyboard from currentLayout and keyCase, with the root panel hidden until
   * all titles are set. Every listener calls this after changing either field.
   */
  private void refreshKeys()
  {
    try
    {
      rootPanel.getWidget().setVisible(false);

      if(Widget.isNotEmpty(symbButton))
      {
        ((JButton) symbButton.getWidget()).setSelected(enabled && isCurrentLayout("symb"));
      }

      SetConfiguration currentSet = setLoader.readLayout(currentLayout);

      // The caps selection is touched only while the caps widget is enabled, so a disabled caps
      // button keeps its earlier look.
      if(capsButton != null && capsButton.getWidget().isEnabled())
      {
        capsButton.setSelected(keyCase == KeyboardCase.Upper || keyCase == KeyboardCase.Mixed);
      }

      if(currentSet != null)
      {
        for(int i = 0; i < letterRows.length; i++)
        {
          Button[] row = letterRows[i];

          for(int j = 0; j < row.length; j++)
          {
            Button b = row[j];
            // Grid positions the layout does not define come back null and get an empty title;
            // KeyListener2 then ignores clicks on them.
            Character ch = currentSet.get(i, j);
            ClickButton cb;

            if((cb = (ClickButton) row[j].getWidget()) != null)
            {
              if(ch != null)
              {
                if(keyCase == KeyboardCase.Lower)
                {
                  b.setTitle(Character.toLowerCase(ch) + "");
                }
                else if(keyCase == KeyboardCase.Upper || keyCase == KeyboardCase.Mixed)
                {
                  // Mixed shows capitals because the next letter typed in that state is
                  // capitalised.
                  b.setTitle(Character.toUpperCase(ch) + "");
                }
              }
              else
              {
                b.setTitle("");
              }

              cb.setEnabled(enabled);
              cb.setVisible(true);
            }
          }
        }
      }
      else
      {
        // no layout for the current set: fall back to the symbol layout
        SetConfiguration set = setLoader.readLayout("symb");

        for(int i = 0; i < letterRows.length; i++)
        {
          Button[] row = letterRows[i];

          for(int j = 0; j < row.length; j++)
          {
            Button b = row[j];
            Character ch = set.get(i, j);
            ClickButton cb;

            if((cb = (ClickButton) row[j].getWidget()) != null)
            {
              if(ch != null)
              {
                if(keyCase == KeyboardCase.Lower)
                {
                  b.setTitle(Character.toLowerCase(ch) + "");
                }
                else
                {
                  // Here every case other than Lower, including a null keyCase, shows capitals.
                  b.setTitle(Character.toUpperCase(ch) + "");
                }
              }
              else
              {
                b.setTitle("");
              }

              cb.setVisible(true);
              cb.setEnabled(enabled);
            }
          }
        }
      }

      // Titles are reloaded on every refresh because the symbol, caps, space and lang titles can
      // depend on currentLayout.
      Map<String, KeySettings> settingsMap = setLoader.readKeySettings(locale);
      updateSymbTitle(settingsMap);
      updateCaseTitles(settingsMap);
      updateLangButton(settingsMap);

      rootPanel.getWidget().setVisible(true);
    }
    catch(Exception ex)
    {
      ProblemNotifier.notifyError(ex);
    }
  }

  /**
   * Changes the language layout. From the symbol layout it returns to the language stored on the
   * lang button; otherwise it moves to the next layout in the list.
   */
  final class LangListener
      implements ActionListener
  {
    private LetterKeyboard owner;

    private LangListener()
    {
      this.owner = LetterKeyboard.this;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
      if(owner.isCurrentLayout("symb"))
      {
        owner.currentLayout = (String) ((ClickButton) owner.langButton.getWidget()).getClientProperty("setName");
      }
      else if((owner.layoutNames.size() > 2 && owner.layoutNames.contains("symb")) ||
              (!owner.layoutNames.contains("symb") && owner.layoutNames.size() > 1))
      {
        // A currentLayout missing from the list gives index -1, so cycling restarts at the first
        // entry. For example, with ["en","symb","ru"] and current "en", the index goes 0 to 1
        // ("symb"), which is skipped, then to 2 ("ru").
        int indexLang = owner.layoutNames.indexOf(owner.currentLayout);

        indexLang++;

        if(indexLang >= owner.layoutNames.size())
        {
          indexLang = 0;
        }

        owner.currentLayout = owner.layoutNames.get(indexLang);

        // skip the symbol layout when cycling languages
        if(owner.isCurrentLayout("symb"))
        {
          // The skipped-to layout is not stored on the button here; updateLangButton stores it
          // during the refreshKeys call below.
          indexLang++;

          if(indexLang >= owner.layoutNames.size())
          {
            indexLang = 0;
          }

          owner.currentLayout = owner.layoutNames.get(indexLang);
        }
        else
        {
          ((ClickButton) owner.langButton.getWidget()).putClientProperty("setName", owner.currentLayout);
        }

      }

      owner.refreshKeys();
    }
  }

  /**
   * Switches between the symbol layout and the stored language layout.
   */
  final class SymbListener
      implements ActionListener
  {
    private LetterKeyboard owner;

    private SymbListener()
    {
      this.owner = LetterKeyboard.this;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
      // Selected means the symbol layout was showing when clicked, so it returns to the remembered
      // language. Otherwise it switches to the layout mapped to "set1".
      if(((JButton) owner.symbButton.getWidget()).isSelected() && ((ClickButton) owner.langButton.getWidget()).getClientProperty("setName") != null)
      {
        owner.currentLayout = (String) ((ClickButton) owner.langButton.getWidget()).getClientProperty("setName");
      }
      else if(owner.keyMapping != null)
      {
        owner.currentLayout = owner.keyMapping.get("set1");
      }

      owner.refreshKeys();
      owner.updateSymbTitle(owner.setLoader.readKeySettings(owner.locale));
    }
  }

  /**
   * Switches the case: Lower becomes Upper, and Upper or Mixed becomes Lower. It ignores the
   * event, so KeyListener2 can call it with null.
   */
  final class CaseListener
      implements ActionListener
  {
    private LetterKeyboard owner;

    private CaseListener()
    {
      this.owner = LetterKeyboard.this;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
      if(owner.keyCase == KeyboardCase.Lower)
      {
        owner.keyCase = KeyboardCase.Upper;
      }
      else
      {
        owner.keyCase = KeyboardCase.Lower;
      }

      owner.refreshKeys();
    }
  }

  /**
   * Handles space, delete and letter buttons. Each listener is notified once per click, in the
   * order the listeners were added.
   */
  final class KeyListener2
      implements ActionListener
  {
    private LetterKeyboard owner;

    private KeyListener2()
    {
      this.owner = LetterKeyboard.this;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
      if(actionEvent.getSource() == owner.spaceButton.getWidget())
      {
        for(KeyboardListener kl : owner.listeners)
        {
          kl.onKeyPress(' ');
        }

        // After a space in lowercase, the case becomes Mixed so the next letter shows as a
        // capital.
        if(owner.mixedCaseAllowed && owner.keyCase == KeyboardCase.Lower)
        {
          owner.keyCase = KeyboardCase.Mixed;

          owner.refreshKeys();
        }
      }
      else if(actionEvent.getSource() == owner.delButton.getWidget())
      {
        for(KeyboardListener kl : owner.listeners)
        {
          kl.onClearLast();
        }
      }
      else
      {
        ClickButton cb;
        // Sends only the first character of the button's title; buttons with empty titles send
        // nothing.
        if((cb = (ClickButton) actionEvent.getSource()).getText() != null && !cb.getText().isEmpty())
        {
          char ch = cb.getText().charAt(0);

          for(KeyboardListener kl : owner.listeners)
          {
            kl.onKeyPress(ch);
          }

          // Digits do not end the Mixed state. Any other character drops the case back to Lower,
          // giving capitalisation for one letter only.
          if(ch < '0' || ch > '9')
          {
            if(owner.mixedCaseAllowed && owner.keyCase == KeyboardCase.Mixed)
            {
              owner.keyCase = KeyboardCase.Lower;
              owner.refreshKeys();
            }
          }
        }

        // The one-shot toggle runs after every click that reaches this branch, whether or not a
        // character was sent.
        if(owner.caseOneShot)
        {
          owner.caseOneShot = false;
          owner.caseListener.actionPerformed(null);
        }
      }
    }
  }
}
