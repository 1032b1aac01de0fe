package tw.quaverio.telecom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Composable lambda singletons shared by the main activity's screens.
object `ComposableSingletons$MainActivityKt` {
  /**
   * One object instance holds these properties, so every read returns the same lambda until the
   * property is reassigned. Each lambda passes no arguments to a single function, so callers and
   * recompositions that share one instance all get the same content.
   */
  var `lambda--397946362`: @Composable () -> Unit = @Composable { bodyNeg397946362() }

  /**
   * A RowScope lambda needs a RowScope receiver, so it fits only slots typed RowScope.() -> Unit,
   * not plain () -> Unit slots. Changing the receiver type stops compiling wherever the lambda is
   * passed to such a slot.
   */
  var `lambda--1781017147`: @Composable RowScope.() -> Unit = @Composable { bodyNeg1781017147() }

  var `lambda--670382649`: @Composable () -> Unit = @Composable { bodyNeg670382649() }

  var `lambda--421104248`: @Composable () -> Unit = @Composable { bodyNeg421104248() }

  var `lambda--2053453434`: @Composable RowScope.() -> Unit = @Composable { bodyNeg2053453434() }

  var `lambda--1804175033`: @Composable RowScope.() -> Unit = @Composable { bodyNeg1804175033() }

  var `lambda--942818936`: @Composable () -> Unit = @Composable { bodyNeg942818936() }

  var `lambda--693540535`: @Composable () -> Unit = @Composable { bodyNeg693540535() }

  var `lambda-1969077575`: @Composable RowScope.() -> Unit = @Composable { body1969077575() }

  var `lambda--2076611320`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg2076611320() }

  var `lambda--1215255223`: @Composable () -> Unit = @Composable { bodyNeg1215255223() }

  var `lambda--965976822`: @Composable () -> Unit = @Composable { bodyNeg965976822() }

  var `lambda-1696641288`: @Composable RowScope.() -> Unit = @Composable { body1696641288() }

  var `lambda--1487691510`: @Composable () -> Unit = @Composable { bodyNeg1487691510() }

  var `lambda--1238413109`: @Composable () -> Unit = @Composable { bodyNeg1238413109() }

  var `lambda-1424205001`: @Composable RowScope.() -> Unit = @Composable { body1424205001() }

  var `lambda-1673483402`: @Composable RowScope.() -> Unit = @Composable { body1673483402() }

  var `lambda-1375971107`: @Composable () -> Unit = @Composable { body1375971107() }

  var `lambda-2067045937`: @Composable () -> Unit = @Composable { body2067045937() }

  var `lambda-1986189257`: @Composable RowScope.() -> Unit = @Composable { body1986189257() }

  var `lambda--5961458`: @Composable RowScope.() -> Unit = @Composable { bodyNeg5961458() }

  var `lambda--518775844`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg518775844() }

  var `lambda--2116056861`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg2116056861() }

  var `lambda-2117365496`: @Composable () -> Unit = @Composable { body2117365496() }

  var `lambda-1482062766`: @Composable RowScope.() -> Unit = @Composable { body1482062766() }

  var `lambda-648848972`: @Composable () -> Unit = @Composable { body648848972() }

  var `lambda-244018381`: @Composable () -> Unit = @Composable { body244018381() }

  var `lambda--160812210`: @Composable () -> Unit = @Composable { bodyNeg160812210() }

  var `lambda--1375303983`: @Composable () -> Unit = @Composable { bodyNeg1375303983() }

  var `lambda--1780134574`: @Composable () -> Unit = @Composable { bodyNeg1780134574() }

  var `lambda-1521885899`: @Composable () -> Unit = @Composable { body1521885899() }

  var `lambda-1113615298`: @Composable () -> Unit = @Composable { body1113615298() }

  var `lambda-471301123`: @Composable () -> Unit = @Composable { body471301123() }

  var `lambda--171013052`: @Composable () -> Unit = @Composable { bodyNeg171013052() }

  var `lambda--1367759206`: @Composable () -> Unit = @Composable { bodyNeg1367759206() }

  var `lambda--1443597767`: @Composable () -> Unit = @Composable { bodyNeg1443597767() }

  var `lambda-1027589006`: @Composable () -> Unit = @Composable { body1027589006() }

  var `lambda--512192712`: @Composable () -> Unit = @Composable { bodyNeg512192712() }

  var `lambda--249530279`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg249530279() }

  var `lambda--1364088666`: @Composable () -> Unit = @Composable { bodyNeg1364088666() }

  var `lambda-1006810951`: @Composable RowScope.() -> Unit = @Composable { body1006810951() }

  var `lambda-1175954726`: @Composable RowScope.() -> Unit = @Composable { body1175954726() }

  var `lambda--1814983842`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg1814983842() }

  var `lambda-7586018`: @Composable RowScope.() -> Unit = @Composable { body7586018() }

  var `lambda-619175811`: @Composable RowScope.() -> Unit = @Composable { body619175811() }

  /**
   * A ColumnScope lambda needs a ColumnScope receiver, so it fits only slots typed ColumnScope.()
   * -> Unit. It cannot be swapped with a RowScope or receiverless lambda of this object without
   * changing the receiver type here and at each place it is passed.
   */
  var `lambda-2039529118`: @Composable ColumnScope.() -> Unit = @Composable
      { body2039529118() }

  var `lambda--1946296349`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1946296349() }

  var `lambda--535849076`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg535849076() }

  var `lambda-1487650475`: @Composable ColumnScope.() -> Unit = @Composable
      { body1487650475() }

  var `lambda--783817270`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg783817270() }

  var `lambda-1239682281`: @Composable ColumnScope.() -> Unit = @Composable
      { body1239682281() }

  var `lambda--1031785464`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1031785464() }

  /**
   * This is a RowScope lambda among the ColumnScope ones. The receiver type, not the position in
   * the object, decides which slots accept it.
   */
  var `lambda--424514976`: @Composable RowScope.() -> Unit = @Composable { bodyNeg424514976() }

  var `lambda-2019155452`: @Composable ColumnScope.() -> Unit = @Composable
      { body2019155452() }

  var `lambda-826611685`: @Composable ColumnScope.() -> Unit = @Composable
      { body826611685() }

  var `lambda--1818218812`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1818218812() }

  var `lambda--168082013`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg168082013() }

  var `lambda-1482054786`: @Composable ColumnScope.() -> Unit = @Composable
      { body1482054786() }

  var `lambda--1162775711`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1162775711() }

  var `lambda-487361088`: @Composable ColumnScope.() -> Unit = @Composable
      { body487361088() }

  var `lambda-2137497887`: @Composable ColumnScope.() -> Unit = @Composable
      { body2137497887() }

  var `lambda--507332610`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg507332610() }

  var `lambda-1142804189`: @Composable ColumnScope.() -> Unit = @Composable
      { body1142804189() }

  var `lambda-683900857`: @Composable RowScope.() -> Unit = @Composable { body683900857() }

  var `lambda--1539846251`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1539846251() }

  var `lambda--2075718697`: @Composable RowScope.() -> Unit = @Composable
      { bodyNeg2075718697() }

  var `lambda-1452658366`: @Composable ColumnScope.() -> Unit = @Composable
      { body1452658366() }

  var `lambda--1895141987`: @Composable ColumnScope.() -> Unit = @Composable
      { bodyNeg1895141987() }

  var `lambda-1875313280`: @Composable RowScope.() -> Unit = @Composable { body1875313280() }

  var `lambda-887890416`: @Composable RowScope.() -> Unit = @Composable { body887890416() }

  var `lambda--725445141`: @Composable RowScope.() -> Unit = @Composable { bodyNeg725445141() }
}
