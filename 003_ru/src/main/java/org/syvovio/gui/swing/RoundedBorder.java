package org.syvovio.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;

/**
 * Класс, наследник Border, позволяющий формировать бордюр с закругленными
 * углами. Параметры RoundedBorder:
 * 
 * wallColor - цвет обводки бордюра; gradientColor - цвет заливки внутренней
 * части окошка. Если значение параметра задано null, то заливка не рисуется.
 * thick - толщина обводки; radius - радиус закругления.
 * 
 * 
 */
public class RoundedBorder extends AbstractBorder {

   private static final long serialVersionUID = -4864658684105288686L;

   /**
    * Цвет стенки.
    */
   private Color wallColor = Color.WHITE;

   /**
    * Цвет нижней части градиента заливки.
    */
   private Color gradientColor;

   /**
    * Толщина стенки.
    */
   private int thick;

   /**
    * Радиус закругления.
    */
   private int radius;

   /**
    * Конструтор класса RoundedBorder.
    * 
    * @param wall
    *           - цвет стенки бордюра;
    * @param gradientColor
    *           - граница градиентной заливки;
    * @param thick
    *           - толщина стенки;
    * @param nRadius
    *           - радиус закругления;
    */
   public RoundedBorder(Color wall, Color gradientColor, int thick, int nRadius) {
      // A null wall colour keeps the default white, so wallColor is never null after construction.
      if (wall != null) {
         wallColor = wall;
      }
      this.gradientColor = gradientColor;
      this.thick = thick;
      this.radius = nRadius;
   }

   /**
    * Метод отрисовки стенок бордюра.
    * 
    * @param c
    *           - компонент, к которому применяется бордюр;
    * @param g
    *           - графический контекст;
    * @param x
    *           - начальная абсцисса;
    * @param y
    *           - начальная ордината;
    * @param w
    *           - ширина;
    * @param h
    *           - высота;
    */
   @Override
   public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      g.setColor(getWallColor());
      // Each pass draws one pixel ring inset by i on every side, so width shrinks by 2*i: with w =
      // 100 and i = 3 the ring starts at x + 3 and is 93 wide.
      for (int i = 0; i < thick; i++) {
         // Four variants of the arc width and height fill the pixel gaps between neighbouring
         // rounded rings.
         g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
            (radius - i), radius);
         g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
            (radius - (i << 1)), radius);
         g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
            radius, (radius - i));
         g.drawRoundRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1,
            radius, (radius - (i << 1)));
         // These two rings shrink in one direction only, which thickens the straight sides.
         g.drawRoundRect(x + i, y, w - (i << 1) - 1, h - 1, radius, radius);
         g.drawRoundRect(x, y + i, w - 1, h - (i << 1) - 1, radius, radius);
      }

      // When the fill colour matches the wall, the whole area is filled in the wall colour already
      // set on g.
      if (wallColor != null && wallColor.equals(gradientColor)) {
         g.fillRoundRect(x, y, x + w - 1, y + h - 1, radius, radius);
      } else if (gradientColor != null && !gradientColor.equals(wallColor)
         && GuiOptions.getRendering() == Rendering.Quality) 
      {
         // A distinct fill colour is drawn only under Rendering.Quality, inside the wall, with
         // half the corner radius.
         g.setColor(gradientColor);
         g.fillRoundRect(x + thick - 1, y + thick - 1, x + w - 2 * thick + 1, 
            y + h - 2 * thick + 1, radius / 2, radius / 2);
      }
   }

   @Override
   public Insets getBorderInsets(Component c) {
      // Every side reserves exactly the wall thickness, so content starts inside the outline.
      return new Insets(this.thick, this.thick, this.thick, this.thick);
   }

   @Override
   public Insets getBorderInsets(Component c, Insets i) {
      i.top = i.bottom = i.right = i.left = this.thick;
      return i;
   }

   @Override
   public boolean isBorderOpaque() {
      return true;
   }

   public Color getWallColor() {
      return wallColor;
   }

   /**
    * Метод получения радиуса скругления.
    * 
    * @return - радиус скругления углов.
    */
   public int getRadius() {
      return radius;
   }

}
