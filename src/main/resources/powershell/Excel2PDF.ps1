# Usage: Excel2PDF.ps1 <input file> <output PDF>
param([string]$InputPath, [string]$OutputPath)
$ErrorActionPreference = 'Stop'
$app = $null
try {
    $app = New-Object -ComObject Excel.Application
    $app.Visible = $false
    $app.DisplayAlerts = $false
    $book = $app.Workbooks.Open($InputPath, 0, $true)
    # 0 = xlTypePDF
    $book.ExportAsFixedFormat(0, $OutputPath)
    $book.Close($false)
    Write-Output $OutputPath
} catch {
    [Console]::Error.WriteLine($_)
    exit 1
} finally {
    if ($app) { $app.Quit(); [void][Runtime.InteropServices.Marshal]::ReleaseComObject($app) }
}
