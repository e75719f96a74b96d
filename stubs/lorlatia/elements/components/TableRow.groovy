/*
 * Part of the stand-in for the lorlatia.elements UI framework: one table row as eachRow sees it,
 * with its cells, text colour and actions.
 */
package lorlatia.elements.components

class TableRow {
    final Map<String, Map> cells = [:].withDefault { [prettyPrinterProperties: [:]] }
    String textColor
    final RowActions actions

    TableRow(Map tailAction) {
        actions = new RowActions(tailAction: tailAction)
    }

    static class RowActions {
        Map tailAction

        void removeTailAction() {
            tailAction = null
        }
    }
}
