# Usage: PowerPoint2PDF.ps1 <input file> <output PDF>
param([string]$InputPath, [string]$OutputPath)
$ErrorActionPreference = 'Stop'
$app = $null
try {
    $app = New-Object -ComObject PowerPoint.Application
    # ReadOnly = msoTrue, Untitled = msoFalse, WithWindow = msoFalse
    $pres = $app.Presentations.Open($InputPath, -1, 0, 0)
    # 32 = ppSaveAsPDF
    $pres.SaveAs($OutputPath, 32)
    $pres.Close()
    Write-Output $OutputPath
} catch {
    [Console]::Error.WriteLine($_)
    exit 1
} finally {
    if ($app) { $app.Quit(); [void][Runtime.InteropServices.Marshal]::ReleaseComObject($app) }
}
