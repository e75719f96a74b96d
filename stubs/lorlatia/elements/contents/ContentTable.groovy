/*
 * Part of the stand-in for the lorlatia.elements UI framework: a screen with a filterable,
 * paginated table of records, whose rows are answered with their column texts and actions.
 */
package lorlatia.elements.contents

import lorlatia.core.PrettyPrinter
import lorlatia.elements.ElementsRequest
import lorlatia.elements.components.TableRow

class ContentTable extends Content {
    final Table table = new Table()

    Map toMap() {
        [content: 'ContentTable', header: header.toMap(), table: table.toMap()]
    }
}

class Table {
    final Form filters = new Form()
    List<String> keys = []
    Map sortable = [:]
    List<String> columns = []
    final TableActions actions = new TableActions()
    private final TableBody rows = new TableBody()
    def paginate

    TableBody getBody() {
        rows
    }

    void eachRow(Closure closure) {
        rows.eachRow(closure)
    }

    void setBody(Collection records) {
        rows.records = records
    }

    // The values of the filter fields among the request's parameters
    Map getFilterParams() {
        Map params = ElementsRequest.current.get().params
        filters.fields.collectEntries { [(it.id): params[it.id]] }.findAll { it.value }
    }

    Map toMap() {
        [filters: filters.toMap().fields, keys: keys, sortable: sortable, columns: columns,
         actions: actions.toMap(), rows: rows.records.collect { row(it) }, paginate: paginate]
    }

    private Map row(def record) {
        Map values = record instanceof Map ? new LinkedHashMap(record) :
                [id: record.id] + record.gormPersistentEntity.persistentProperties.collectEntries { [(it.name): record[it.name]] }
        TableRow row = new TableRow(actions.tailAction)
        rows.rowClosures.each { it(row, values) }
        Map params = [id: values.id] + keys.collectEntries { [(it): values.id] }
        Map cells = columns.collectEntries { column ->
            Map cell = row.cells[column]
            String prefix = cell.prettyPrinterProperties.textPrefix
            String text = cell.html ?: prefix ? PrettyPrinter.message("${prefix}.${values[column]}") : PrettyPrinter.print(values[column])
            [(column): [text: text, tag: cell.tag ?: false]]
        }
        [params: params, cells: cells, textColor: row.textColor, tailAction: row.actions.tailAction]
    }
}

class TableBody {
    Collection records = []
    final List<Closure> rowClosures = []

    void eachRow(Closure closure) {
        rowClosures << closure
    }
}

class TableActions {
    final Map defaultAction = [action: 'edit', text: 'default.edit']
    Map tailAction = [action: 'onDelete', text: 'default.delete']
    boolean tailPinned = true
    final List<Map> actions = []

    void addDefaultAction(Map action) {
        actions << [action: 'index'] + action
    }

    void unsetTailAction() {
        tailPinned = false
    }

    void addSeparator() {
        actions << [separator: true]
    }

    void addAction(Map action) {
        actions << action
    }

    Map toMap() {
        [defaultAction: defaultAction, tailAction: tailAction, tailPinned: tailPinned, actions: actions]
    }
}
