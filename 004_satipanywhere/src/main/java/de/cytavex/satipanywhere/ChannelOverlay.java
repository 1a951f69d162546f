/*
 * A small always-on-top, borderless 280x40 bar for switching TV channels. It holds a combo box of
 * MediaEntry channels, two step buttons and a hover popup that shows a thumbnail and HTML
 * programme text. paint draws the hot zones (status stripes, quality dot, X) at fixed pixels, and
 * the mouse handlers test the same coordinates. Step presses move the selection and hand tuning to
 * Tv through AppIcons.runDelayed. A daemon thread polls AppIcons.checkReachable every three
 * seconds and reloads the channel list when the ready flag changes. Ready state, quality, channels
 * and the current and previous channel are shared through the AppIcons singleton.
 */
package de.cytavex.satipanywhere;

import com.google.zxing.WriterException;

import de.cytavex.satipanywhere.models.MediaEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Date;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

public final class ChannelOverlay extends JFrame implements ActionListener, MouseListener, MouseMotionListener {
   /**
    * Reachability seen on the checker's previous pass; it starts false, so a first pass that finds
    * the source ready counts as a change.
    */
   private boolean lastReady = false;

   /**
    * Logs every region repaint to stderr, including the partial repaint issued by the quality
    * toggle in mousePressed, before delegating.
    */
   public final void repaint(long tm, int x, int y, int width, int height) {
      super.repaint(tm, x, y, width, height);
      System.err.println("repaint was called");
   }

   /**
    * Stripe colours show the ready flag: when ready, the rows at y=3 and 6 are green and 9, 12 and
    * 15 are white; when not ready, 3, 6 and 9 are yellow and 12 and 15 are red. The row at 18 is
    * always dark gray.
    */
   public final void paint(Graphics g) {
      super.paint(g);
      g.setColor(Color.white);
      g.drawLine(0, 0, 279, 0);
      g.drawLine(0, 0, 0, 39);
      g.setColor(new Color(60, 180, 60));
      if (!AppIcons.getInstance().ready) g.setColor(Color.YELLOW);
      g.drawLine(1, 3, 14, 3);
      g.drawLine(1, 6, 14, 6);
      if (AppIcons.getInstance().ready) g.setColor(Color.WHITE);
      g.drawLine(1, 9, 14, 9);
      if (!AppIcons.getInstance().ready) g.setColor(Color.RED);
      g.drawLine(1, 12, 14, 12);
      g.drawLine(1, 15, 14, 15);
      g.setColor(Color.DARK_GRAY);
      g.drawLine(1, 18, 14, 18);
      g.setColor(Color.LIGHT_GRAY);
      g.setFont(new Font("Arial", Font.PLAIN, 9));
      g.drawString("QR", 2, 36);

      // Quality indicator
      if (AppIcons.getInstance().isLowQuality()) {
         // The dot spans x 255..264 and y 6..15; mousePressed treats x 256..261 with y<25 as a
         // click on it, so the drawing and the hit test must move together.
         g.setColor(Color.ORANGE);
         g.fillOval(255, 6, 9, 9);
      } else {
         g.setColor(Color.GREEN);
         g.fillOval(255, 6, 9, 9);
      }
      // Close button
      g.setColor(Color.WHITE);
      g.setFont(new Font("default", Font.BOLD, 11));
      // The X at x=270 matches the close zone in mousePressed (x>263, y<25).
      g.drawString("X", 270, 15);
      g.drawLine(267, 27, 275, 27);
      g.drawLine(267, 30, 275, 30);
      g.drawLine(267, 33, 275, 33);
      g.drawLine(267, 36, 275, 36);
      // Shows the overlay only when it is hidden: on a visible window setVisible(true) brings it to
      // the front on every repaint.
      if (!isVisible()) setVisible(true);
   }
   /**
    * Field initializers run before the constructor body, so the Mac substitution below swaps these
    * already loaded images: slot 0 becomes the cached image and slot 1 the marker icon.
    */
   private Image[] icons = {AppIcons.getInstance().getImage(), AppIcons.getInstance().getImage2(),
           AppIcons.getInstance().getCachedImage(), AppIcons.getInstance().getMarkerIcon()};

   private final Tv tv;
   private boolean dragging;
   /**
    * Shared by the combo box, the selection listener and the checker thread, which replaces its
    * channels on the event thread.
    */
   ChannelListModel channelModel;
   private JComboBox channelBox;
   /**
    * Used as the modulus for stepping in actionPerformed, so a count of zero would make that
    * division throw ArithmeticException.
    */
   private short channelCount;

   public ChannelOverlay(Tv tv) {
      // Stamps activity in the shared singleton at the moment the bar is built.
      AppIcons.getInstance().lastActivity = new Date();

      if (AppIcons.getInstance().isMac) icons[0] = icons[2];
      if (AppIcons.getInstance().isMac) icons[1] = icons[3];
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
      // Must precede setVisible, because setUndecorated throws once the frame is displayable;
      // setOpacity also requires an undecorated frame.
      this.setUndecorated(true);
      setBackground(Color.black);
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice gd = ge.getDefaultScreenDevice();
      // setOpacity throws UnsupportedOperationException where per-window translucency is missing,
      // hence the capability check.
      if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
         this.setOpacity(0.9f);
      }
      this.tv = tv;
      setSize(280, 40);
      setIconImage(AppIcons.getInstance().getCachedImage2());
      // The frame is shown before its content exists; the revalidate after the panel is added lays
      // it out.
      setVisible(true);
      JPanel content = new JPanel();
      content.setBackground(Color.BLACK);

      ImageIcon buttonIcon = new ImageIcon(AppIcons.getInstance().getDotIcon());
      // Both buttons send their action command to actionPerformed: "-" steps back and "+" steps
      // forward.
      minusButton = new JButton(buttonIcon);
      minusButton.setActionCommand("-");
      minusButton.setPreferredSize(new Dimension(26, 26));
      minusButton.addActionListener(this);
      ImageIcon plusIcon = new ImageIcon(AppIcons.getInstance().getArrowIcon());
      plusButton = new JButton(plusIcon);
      plusButton.setActionCommand("+");
      plusButton.setPreferredSize(new Dimension(26, 26));
      plusButton.addActionListener(this);

      channelModel = new ChannelListModel();
      channelModel.setChannels(AppIcons.getInstance().getChannels());
      channelBox = new JComboBox(channelModel);
      // Lets up to 42 channels show in the popup before it needs a scrollbar.
      channelBox.setMaximumRowCount(42);
      channelBox.setPreferredSize(new Dimension(156, 26));

      ChannelCellRenderer renderer = new ChannelCellRenderer(channelBox.getRenderer());
      channelBox.setRenderer(renderer);

      // Registered before the initial selection so that selection reaches the listener.
      channelBox.addItemListener(new ChannelSelectionListener(tv, channelModel));

      // JComboBox throws IllegalArgumentException for index 0 on an empty model, so AppIcons must
      // supply at least one channel here.
      channelBox.setSelectedIndex(0);
      channelBox.setFont(new Font("Apple Casual", Font.BOLD, 12));
      channelBox.setForeground(Color.WHITE);

      // A borderless window acts as a custom tooltip beside the open combo popup.
      JWindow channelInfoWindow = new JWindow();

      JPanel infoPanel = new JPanel(new BorderLayout());
      infoPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
      infoPanel.setBackground(Color.WHITE);

      final JLabel thumbnailLabel = new JLabel();

      JTextPane textPane = new JTextPane();
      textPane.setContentType("text/html");
      textPane.setEditable(false);
      textPane.setMargin(new Insets(5, 5, 5, 5));

      infoPanel.add(thumbnailLabel, BorderLayout.NORTH);
      infoPanel.add(textPane, BorderLayout.CENTER);

      channelInfoWindow.getContentPane().add(infoPanel);

      Color tooltipBgColor = new Color(50, 50, 50);

      infoPanel.setBackground(tooltipBgColor);
      thumbnailLabel.setBackground(tooltipBgColor);
      textPane.setBackground(tooltipBgColor);

      thumbnailLabel.setOpaque(true);
      textPane.setOpaque(true);
      // =====================================================================================

      cooldownTimer = new Timer(2000, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            minusButton.setEnabled(true);
            plusButton.setEnabled(true);
            System.err.println("Buttons re-enabled after cooldown");
         }
      });
      cooldownTimer.setRepeats(false); // single shot

      // The first accessible child of the combo is taken as its popup; if it is not a ComboPopup,
      // the hover window is never wired up.
      Accessible a = channelBox.getAccessibleContext().getAccessibleChild(0);
      if (a instanceof ComboPopup) {
         final JList list = ((ComboPopup) a).getList();

         // Add mouse motion listener to capture hover
         list.addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
               // locationToIndex returns -1 for an empty list, and that case is skipped.
               int index = list.locationToIndex(e.getPoint());
               if (index >= 0) {
                  MediaEntry item = (MediaEntry) list.getModel().getElementAt(index);
                  if (item != null) {
                     // 1) Update thumbnail icon (if available)
                     if (item.getThumbnailIcon() != null) {
                        thumbnailLabel.setIcon(item.getThumbnailIcon());
                        thumbnailLabel.setVisible(true);
                     } else {
                        thumbnailLabel.setVisible(false);
                     }

                     // 2) Update EPG text (in text pane, using HTML)
                     String epgText = item.getLabel() != null
                             ? item.getLabel().replace("p width=\"500\"", "p width=\"1600\"")
                             : "Keine Programminformationen";
                     textPane.setText(epgText);

                     // Let the textPane compute the new preferred size
                     channelInfoWindow.pack();

                     // 3) Position the tooltip to the right of the mouse pointer
                     Point screenLocation = e.getLocationOnScreen();
                     int xOffset = 25; // Adjust horizontal offset as needed
                     int yOffset = 10; // Adjust vertical offset as needed

                     // Places the window 25 px right of and 10 px below the pointer.
                     channelInfoWindow.setLocation(screenLocation.x + xOffset, screenLocation.y + yOffset);

                     // Ensure it does not go off-screen (basic bounds check)
                     Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                     // Only the bottom edge is clamped. Example: screen height 1080, window height
                     // 300, pointer y 900 gives y 910; 910+300>1080, so y becomes 1080-300-10=770.
                     if (channelInfoWindow.getY() + channelInfoWindow.getHeight() > screenSize.height) {
                        channelInfoWindow.setLocation(channelInfoWindow.getX(),
                                screenSize.height - channelInfoWindow.getHeight() - 10);
                     }

                     // 4) Show if hidden
                     channelInfoWindow.setAlwaysOnTop(true);
                     channelInfoWindow.setVisible(true);
                  }
               }
            }
         });

         // Hide tooltip if mouse exits the combo box popup
         list.addMouseListener(new MouseAdapter() {
            // Leaving the list hides the hover window; the popup listener below also hides it when
            // the popup closes or is cancelled.
            public void mouseExited(MouseEvent e) {
               channelInfoWindow.setVisible(false);
            }
         });
      }

      // If the ComboBox popup becomes hidden, also hide our tooltip:
      channelBox.addPopupMenuListener(new PopupMenuListener() {
         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            channelInfoWindow.setVisible(false);
         }

         public void popupMenuCanceled(PopupMenuEvent e) {
            channelInfoWindow.setVisible(false);
         }
      });

      // =====================================================================================

      content.add(channelBox);
      content.add(minusButton);
      content.add(plusButton);
      getContentPane().add(content);
      // channelCount is read here and again when the background checker reloads the channel list,
      // so the + and - arithmetic uses the count of the list shown.
      channelCount = (short) channelBox.getItemCount();
      revalidate();
      // Keeps the bar above other windows.
      setAlwaysOnTop(true);

      // A separate borderless frame for the QR image, toggled by double-clicking the lower-left
      // strip and moved along with the bar while dragging.
      qrFrame = new JFrame();
      qrFrame.setLocation(0, 30);
      qrFrame.setUndecorated(true);
      qrFrame.setBackground(Color.BLACK);
      JLabel pic = null;
      try {
         pic = new JLabel();


         pic.setIcon(new ImageIcon(QrCodeGenerator.createImage(null, "", 0, "")));

      } catch (IOException | WriterException e) {
         // On failure the label stays without an icon but is still added and sized to 100x100.
         System.err.println("qr error");
      }
      qrFrame.add(pic);
      pic.setPreferredSize(new Dimension(100, 100));
      qrFrame.pack();

      // Closing the window hands Tv a fixed MediaEntry (number 9999, EDGE) before terminating the
      // JVM.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            tv.tuneChannel(new MediaEntry((short) 9999, MediaEntry.PlayerType.EDGE, "9999", "Aus", ""));
            System.exit(0);
         }
      });
      // Polls reachability every three seconds off the event thread; the network fetch runs here
      // so the UI stays responsive.
      Thread checker = new Thread(() -> {
         try {
            for (; ; ) {
               AppIcons.getInstance().checkReachable();
               if (lastReady != AppIcons.getInstance().ready) {
                  // Channel Refresh
                  if (AppIcons.getInstance().ready && channelModel != null && channelModel.getSize() == 1) {
                     try {
                        String m3uData = ChannelClient.fetchChannelList(
                                AppIcons.getInstance().config.getId(),
                                AppIcons.getInstance().config.getUser(),
                                AppIcons.getInstance().config.getPassword(),
                                AppIcons.getInstance().config.getUseHttps(),
                                AppIcons.getInstance().config.getAddress()
                        );

                        // Load the channels from the fetched data
                        AppIcons.getInstance().loadChannels(m3uData);
                        System.out.println("Kanalliste erfolgreich neu geladen!");

                        // The Swing model and combo are touched only on the event thread;
                        // channelCount is refreshed after the new list is in place.
                        SwingUtilities.invokeLater(() -> {
                           // Update the channel model with the new channels
                           channelModel.setChannels(AppIcons.getInstance().getChannels());
                           channelBox.updateUI();
                           channelCount = (short) channelBox.getItemCount();
                        });
                     } catch (Exception e) {
                        // Any failure replaces the list with a single placeholder entry;
                        // channelCount is not recomputed in this branch.
                        AppIcons.getInstance().loadChannels("[{\"name\":\"Not connected\",\"epgName\":\"Not connected\",\"url\":\"\"}]");
                        e.printStackTrace();
                        SwingUtilities.invokeLater(() -> {
                           // Update the channel model with the new channels
                           channelModel.setChannels(AppIcons.getInstance().getChannels());
                           channelBox.updateUI();
                        });
                     }
                  }
                  // Repaints so the status stripes follow every change in reachability, whether or
                  // not a reload ran.
                  SwingUtilities.invokeLater(() -> repaint());
               }
               // lastReady is written only by this thread and compared on the next pass, three
               // seconds later.
               lastReady = AppIcons.getInstance().ready;
               Thread.sleep(3000);
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
      // A daemon thread does not keep the JVM alive after the frame exits.
      checker.setDaemon(true);
      checker.start();
   }


   JButton plusButton;
   JButton minusButton;
   private Timer cooldownTimer;

   /**
    * Wraps the combo's default renderer and forces white text on the label it returns; the check
    * for "+" or "-" in the name returns the same label on both paths.
    */
   private final class ChannelCellRenderer extends JLabel implements ListCellRenderer {

      private ListCellRenderer delegate;

      ChannelCellRenderer(ListCellRenderer delegate) {
         this.delegate = delegate;
         this.setOpaque(true);
         ToolTipManager ttm = ToolTipManager.sharedInstance();
         // These delays are set on the shared ToolTipManager, so they apply to every tooltip in
         // the application.
         ttm.setDismissDelay(12000); // 12 Sekunden
         ttm.setInitialDelay(200); // Verzögerung für die Anzeige (in Millisekunden)
      }

      @Override
      public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                    boolean cellHasFocus) {
         JLabel renderer = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         MediaEntry entry = (MediaEntry) value;
         renderer.setForeground(Color.WHITE);

         if (entry.getName().contains("+") || entry.getName().contains("-")) {
            return renderer;
         }

         return renderer;
      }
   }

   public final void actionPerformed(ActionEvent actionEvent) {
      // The index is captured before any change, so the step arithmetic works from the old
      // selection (-1 if nothing is selected).
      short selected = (short) channelBox.getSelectedIndex();
      // The previous channel becomes current, and the item selected before the step becomes the
      // new previous.
      AppIcons.getInstance().currentChannel = AppIcons.getInstance().previousChannel;
      AppIcons.getInstance().previousChannel = (MediaEntry) channelBox.getSelectedItem();
      // Both buttons stay disabled until the single-shot 2000 ms timer re-enables them, so presses
      // cannot pile up.
      if (actionEvent.getActionCommand().equals("+") || actionEvent.getActionCommand().equals("-")) {
         minusButton.setEnabled(false);
         plusButton.setEnabled(false);
         cooldownTimer.start();
      }

      if (actionEvent.getActionCommand().equals("+")) {
         AppIcons.getInstance().connected = true;
         // Wraps forward: with 10 channels, index 9 gives (9+1)%10=0. The result is always below
         // the count, so the min never changes it.
         channelBox.setSelectedIndex(
                 Math.min(channelCount, (selected + 1) % channelCount));
         channelBox.repaint();
         // Tuning is deferred through runDelayed and reads the selected item when it runs, not
         // when it is queued.
         AppIcons.getInstance().runDelayed(new Runnable() {
            public void run() {
               tv.tuneChannel((MediaEntry) channelModel.getSelectedItem());
            }
         });
      }

      if (actionEvent.getActionCommand().equals("-")) {
         AppIcons.getInstance().connected = true;
         // Does not wrap: from index 0, (0-1)%10 is -1 in Java, and max clamps it to 0. From index
         // 5 it gives 4.
         channelBox.setSelectedIndex(
                 Math.max(0, (selected - 1) % channelCount));
         if (AppIcons.getInstance().isWindows) {
            if (channelModel.getSelectedItem() != null && selected != 0) {
               // Sets the same index computed above again, and only when the old index was not 0.
               channelBox.setSelectedIndex((selected - 1) % channelCount);
            }
         }
         channelBox.repaint();
         AppIcons.getInstance().runDelayed(new Runnable() {
            public void run() {
               tv.tuneChannel((MediaEntry) channelModel.getSelectedItem());
            }
         });
      }
   }

   final JFrame qrFrame;

   public final void mouseClicked(MouseEvent e) {
      // Zones in the left 20 px: a double left-click above y=20 iconifies and below y=20 toggles
      // the QR frame (exactly 20 does nothing). A double click with another button stops playback,
      // and a triple click with another button exits. The double-click event arrives first, so a
      // triple click also stops playback before exiting.
      if (e.getSource() == this || e.getButton() == MouseEvent.BUTTON1) {

         if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
            if (e.getX() < 20 && e.getY() < 20) {
               setState(JFrame.ICONIFIED);
            }
            if (e.getX() < 20 && e.getY() > 20) {
               qrFrame.setVisible(!qrFrame.isVisible());
            }
         } else {//doppelclick rechts
            if (e.getClickCount() == 2 && e.getButton() != MouseEvent.BUTTON1) {
               if (e.getX() < 20) {
                  System.out.println("stop stream");
                  tv.stopPlayback();
               }
            } else if (e.getClickCount() == 3 && e.getButton() != MouseEvent.BUTTON1) {
               if (e.getX() < 20) {
                  System.out.println("goodbye");
                  qrFrame.dispose();
                  tv.stopPlayback();
                  System.exit(0);
               }
            }
         }
      } else {
         System.err.println("still needed? openVLC");
      }
   }

   public final void mousePressed(MouseEvent e) {
      // A press in the top-left 30x20 area starts dragging. The quality zone toggles between low
      // and high quality and repaints only the region around the dot. The X zone ends the program
      // as soon as the button goes down.
      if (e.getButton() == MouseEvent.BUTTON1) {
         if (e.getX() < 30 && e.getY() < 20) {
            dragging = true;
         }
         if (e.getX() > 255 && e.getX() < 262 && e.getY() < 25) {
            if (AppIcons.getInstance().isLowQuality()) {
               AppIcons.getInstance().raiseQuality();
               repaint(255, 1, 12, 14 + 14);
            } else {
               AppIcons.getInstance().lowerQuality();
               repaint(255, 1, 12, 14 + 14);
            }
            System.err.println("TOGGLE QUALITY");
         }
         if (e.getX() > 263 && e.getY() < 25) {
            System.err.println("CLOSE");
            qrFrame.dispose();
            tv.stopPlayback();
            System.exit(0);
         }
      }
   }

   public final void mouseReleased(MouseEvent e) {
      // Any release ends a drag, whichever button is released.
      dragging = false;
   }

   public final void mouseEntered(MouseEvent e) {

   }

   public final void mouseExited(MouseEvent e) {

   }

   public final void mouseDragged(MouseEvent e) {
      if (dragging) {
         // The bar is placed 4 px left of and 2 px above the pointer; the QR frame follows 40 px
         // below the pointer.
         setLocation(e.getXOnScreen() - 4, e.getYOnScreen() - 2);
         qrFrame.setLocation(e.getXOnScreen(), e.getYOnScreen() + 40);
      }
   }

   public final void mouseMoved(MouseEvent e) {

   }
}
